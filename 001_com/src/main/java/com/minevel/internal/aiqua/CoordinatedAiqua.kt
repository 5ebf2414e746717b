/*
 * Implements the Aiqua interface by forwarding each call to an EventTracker, so it keeps no state
 * of its own beyond that tracker and a listener object. Most calls go to the injected tracker
 * instance. Inbox queries, the inbox record limit and the in-app current activity instead go
 * through members called on the EventTracker type itself. stateListener relays app background and
 * foreground transitions to the same tracker. The companion installs a JavaScript bridge into a
 * WebView without needing any instance.
 */
package com.minevel.internal.aiqua

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.JsBridge
import com.minevel.common.MinevelLogger
import com.minevel.internal.common.AppStateListener
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.aiqua.Aiqua
import com.syleza.sdk.AiqInbox
import org.json.JSONArray
import org.json.JSONObject

class CoordinatedAiqua(
    private val coordinator: EventTracker
) : Aiqua {

    /**
     * Has an effect only once it is registered wherever app state changes are reported; each
     * callback passes the transition to the tracker unchanged.
     */
    val stateListener = object : AppStateListener {
        override fun onAppBackground() {
            coordinator.onAppBackground()
        }

        override fun onAppForeground() {
            coordinator.onAppForeground()
        }
    }

    override fun getStoredNotifications(): JSONArray {
        return coordinator.storedNotifications
    }

    override fun getStoredNotificationString(): String {
        return coordinator.storedNotificationString
    }

    override fun enablePushNotificationStorage() {
        coordinator.enablePushNotificationStorage()
    }

    override fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long) {
        coordinator.setMaxNumStoredNotifications(maxNumStoredNotifications)
    }

    override fun deleteStoredNotifications() {
        coordinator.deleteStoredNotifications()
    }

    override fun deleteStoredNotificationAtIndex(index: Int) {
        coordinator.deleteStoredNotificationAtIndex(index)
    }

    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject>
    ) {
        // The overload without a product passes null as productId, so both overloads end in the
        // same four-argument tracker call.
        coordinator.getRecommendationWithScenarioId(scenarioId, null, queryParameters, asyncResult)
    }

    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        productId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject>
    ) {
        coordinator.getRecommendationWithScenarioId(scenarioId, productId, queryParameters, asyncResult)
    }

    override fun getRecommendation(scenarioId: String): RecommendationScenario {
        return coordinator.getRecommendationScenario(scenarioId)
    }

    override fun logRecommendationClicked(
        scenarioId: String,
        modelId: String,
        productId: String,
        recommendationId: String
    ) {
        coordinator.logRecommendationClicked(scenarioId, modelId, productId, recommendationId)
    }

    override fun fetchInboxMessages(asyncResult: AsyncResult<Void?>) {
        coordinator.fetchInboxMessages(asyncResult)
    }

    override fun getInboxes(
        getUnread: Boolean,
        getRead: Boolean,
        getDeleted: Boolean
    ): Array<AiqInbox> {
        // Called on EventTracker rather than on coordinator, so the result does not depend on
        // which tracker instance this wrapper holds.
        return EventTracker.getInboxes(getUnread, getRead, getDeleted)
    }

    override fun updateInboxRecordLimit(limit: Int) {
        EventTracker.updateInboxRecordLimit(limit)
    }

    fun showInAppCampaign(activity: Activity, campaign: JSONObject) {
        coordinator.showInAppCampaign(activity, campaign)
    }

    fun setInAppCurrActivity(activity: Activity) {
        // Like the inbox calls, this goes to EventTracker itself, not to the coordinator instance.
        EventTracker.setInAppCurrActivity(activity)
    }

    fun handlePushPayload(jsonObject: JSONObject) {
        coordinator.handlePushPayload(jsonObject)
    }

    fun resetInAppState() {
        coordinator.resetInAppState()
    }

    fun setInAppCampaignVisible(visible: Boolean) {
        coordinator.setInAppCampaignVisible(visible)
    }

    fun handleUriOpened(uri: Uri) {
        coordinator.handleUriOpened(uri)
    }

    companion object {
        fun enableWebViewBridge(webView: WebView) {
            // With a null context it logs a warning and returns without touching JsBridge; only a
            // WebView that has a context gets the bridge installed.
            if (webView.context == null) {
                MinevelLogger.Loggers.w("enable WebView bridge but no context")
                return
            }
            JsBridge.install(webView)
        }
    }

}
