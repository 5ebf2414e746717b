/*
 * Forwards every Aiqua call to an SdkCoordinator: most calls go to the injected coordinator, while
 * the inbox queries, the inbox record limit and the current activity go to members called on the
 * SdkCoordinator type itself. Some methods rename their target (refresh hides in-app campaigns,
 * showCampaign fetches campaign resources), so the method names do not always match what the
 * coordinator does. The listener ties app start and stop to a flush and an ID renewal. The
 * companion installs the JavaScript bridge on a WebView that has a context.
 */
package com.minevel.internal.aiqua

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.aiqua.sdk.JsBridge
import com.minevel.aiqua.sdk.SdkCoordinator
import com.minevel.common.MinevelLogger
import com.minevel.internal.common.Lifecycle
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.aiqua.Aiqua
import com.syleza.sdk.AiqInbox
import org.json.JSONArray
import org.json.JSONObject

/**
 * Delegate "interface" implementation for `Aiqua`. Will pass the calls down to [SdkCoordinator].
 */
class CoordinatedAiqua(private val coordinator: SdkCoordinator) : Aiqua {

    /**
     * Hooks for the app lifecycle. On start, queued work is flushed with no callback. On stop, the
     * Minevel ID is renewed.
     */
    val listener = object : Lifecycle {
        override fun onStart() {
            coordinator.flush(null)
        }

        override fun onStop() {
            coordinator.renewMinevelId()
        }
    }

    override fun getStoredNotifications(): JSONArray
        = coordinator.getStoredNotifications()

    override fun getStoredNotificationString(): String
        = coordinator.getStoredNotificationsJson()

    override fun enablePushNotificationStorage() {
        coordinator.enablePushNotificationStorage()
    }

    override fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long) {
        coordinator.setMaxNumStoredNotifications(maxNumStoredNotifications)
    }

    override fun deleteStoredNotifications() {
        coordinator.clearStoredNotifications()
    }

    override fun deleteStoredNotificationAtIndex(index: Int) {
        coordinator.removeStoredNotification(index)
    }

    /**
     * This overload passes a null productId, so both recommendation overloads end in the same
     * coordinator call.
     */
    override fun getRecommendationWithScenarioId(scenarioId: String?, queryParameters: JSONObject?, asyncResult: AsyncResult) {
        coordinator.getRecommendation(scenarioId, null, queryParameters, asyncResult)
    }

    override fun getRecommendationWithScenarioId(scenarioId: String?, productId: String?, queryParameters: JSONObject?, asyncResult: AsyncResult) {
        coordinator.getRecommendation(scenarioId, productId, queryParameters, asyncResult)
    }

    override fun getRecommendation(scenarioId: String): RecommendationScenario
            = coordinator.getRecommendationScenario(scenarioId)

    override fun logRecommendationClicked(scenarioId: String, modelId: String, productId: String, recommendationId: String) {
        coordinator.logRecommendationClicked(scenarioId, modelId, productId, recommendationId)
    }

    override fun fetchInboxMessages(asyncResult: AsyncResult) {
        coordinator.fetchInboxMessages(asyncResult)
    }

    /**
     * Called on the SdkCoordinator type rather than on coordinator, so the result does not depend
     * on which coordinator instance this object holds.
     */
    override fun getInboxes(getUnread: Boolean, getRead: Boolean, getDeleted: Boolean): Array<AiqInbox>
        = SdkCoordinator.getInboxes(getUnread, getRead, getDeleted)

    override fun updateInboxRecordLimit(limit: Int) {
        SdkCoordinator.setInboxRecordLimit(limit)
    }

    /**
     * Only asks the coordinator to fetch the campaign's resources. Any display happens on the
     * coordinator side.
     */
    fun showCampaign(activity: Activity, campaign: JSONObject) {
        coordinator.fetchCampaignResources(activity, campaign)
    }

    /**
     * Like getInboxes, this goes through the SdkCoordinator type and not through the injected
     * instance.
     */
    fun setCurrentActivity(currentActivity: Activity) {
        SdkCoordinator.onActivityStarted(currentActivity)
    }

    fun handlePayload(payload: JSONObject) {
        coordinator.handleRealtimeCampaign(payload)
    }

    /**
     * Despite its name, this reloads nothing here. It hides in-app campaigns through the
     * coordinator.
     */
    fun refresh() {
        coordinator.hideInAppCampaigns()
    }

    fun setInAppCampaignVisible(isVisible: Boolean) {
        coordinator.setInAppVisible(isVisible)
    }

    fun handleUriOpened(uri: Uri) {
        coordinator.handleUri(uri)
    }

    companion object {
        fun enableWebViewBridge(webView: WebView) {
            // A WebView without a context gets a warning log and no bridge. JsBridge.install runs
            // only when a context is present.
            if (webView.context == null) {
                MinevelLogger.Loggers.w("enable WebView bridge but no context")
                return
            }
            JsBridge.install(webView)
        }
    }
}
