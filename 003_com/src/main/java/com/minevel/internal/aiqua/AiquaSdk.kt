/*
 * Forwards every call of the Aiqua interface, plus in-app campaign and URI handling, to a
 * Coordinator. Most calls go to the coordinator instance given to the constructor, but inbox
 * queries, the inbox record limit and the current in-app activity go to functions on the
 * Coordinator type itself. The common object passes Minevel ID renewal and flush requests from the
 * common layer to the same coordinator. A companion function installs the JavaScript bridge on a
 * WebView without needing an instance.
 */
package com.minevel.internal.aiqua

import android.app.Activity
import android.net.Uri
import android.webkit.WebView

import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.aiqua.sdk.AiquaJsInterface
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.common.MinevelLogger
import com.minevel.internal.common.CommonApi
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.aiqua.Aiqua
import com.syleza.sdk.AiqInbox

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own: every result comes straight from the coordinator, so any rule on
 * ranges, indexes or null arguments is whatever the coordinator applies.
 */
internal class AiquaSdk(private val coordinator: Coordinator) : Aiqua {

    /**
     * Hooks from the common layer: Minevel ID renewal and flush requests go straight to the
     * coordinator.
     */
    val common = object : CommonApi() {
        override fun onRenewMinevelId() {
            coordinator.renewMinevelId()
        }

        override fun onFlush() {
            coordinator.flush()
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
        coordinator.deleteNotificationAtIndex(index)
    }

    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject?>
    ) {
        // The overload without a product passes null as the product ID, so it makes the same
        // request as the four-argument form with no product.
        coordinator.getRecommendationWithScenarioId(scenarioId, null, queryParameters, asyncResult)
    }

    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        productId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject?>
    ) {
        coordinator.getRecommendationWithScenarioId(scenarioId, productId, queryParameters, asyncResult)
    }

    /**
     * Returns the scenario object at once; fetching tags or products happens later through that
     * object.
     */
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

    override fun fetchInboxMessages(asyncResult: AsyncResult<Void>) {
        coordinator.fetchInboxMessages(asyncResult)
    }

    override fun getInboxes(getUnread: Boolean, getRead: Boolean, getDeleted: Boolean): Array<AiqInbox> {
        // Calls the function on the Coordinator type, not the coordinator field, so the result
        // does not depend on which coordinator this instance wraps.
        return Coordinator.getInboxes(getUnread, getRead, getDeleted)
    }

    override fun updateInboxRecordLimit(limit: Int) {
        // Like getInboxes, this goes to the Coordinator type rather than the instance.
        Coordinator.updateInboxRecordLimit(limit)
    }

    /**
     * This method and the ones below are not interface overrides, so callers need the AiquaSdk
     * type to reach them; EmptyAiquaSdk.restoreSettings uses three of them.
     */
    fun displayInAppCampaign(activity: Activity, campaign: JSONObject) {
        coordinator.displayInAppCampaign(activity, campaign)
    }

    fun setInAppCurrActivity(activity: Activity) {
        // Goes to the Coordinator type, like the inbox functions above.
        Coordinator.setInAppCurrActivity(activity)
    }

    fun handleImmediateCampaign(jsonObject: JSONObject) {
        coordinator.handleImmediateCampaign(jsonObject)
    }

    fun removeInAppCampaign() {
        coordinator.removeInAppCampaign()
    }

    fun setInAppCampaignVisible(visible: Boolean) {
        coordinator.setInAppCampaignVisible(visible)
    }

    fun handleUriOpened(uri: Uri) {
        coordinator.handleUriOpened(uri)
    }

    companion object {
        fun onEnableWebSdkBridge(webView: WebView) {
            // Without a context the bridge is not installed; the call only logs a warning and
            // returns.
            if (webView.context == null) {
                MinevelLogger.Loggers.w("enable WebView bridge but no context")
                return
            }

            AiquaJsInterface.install(webView)
        }
    }
}
