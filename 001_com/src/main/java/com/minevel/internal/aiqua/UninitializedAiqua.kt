/*
 * Answers every Aiqua call while the SDK is not yet available. Queries return empty results, async
 * requests fail at once with ModuleNotInitialized, and recommendation scenarios fail with
 * MinevelSdkNotInitializedException. Some settings calls, plus three queue methods for in-app and
 * URI state, are not dropped: they store their latest value in nullable fields. replayPendingState
 * later forwards each stored value to a CoordinatedAiqua and then clears it, so the fields only
 * ever carry input received since the last replay.
 */
package com.minevel.internal.aiqua

import android.app.Activity
import android.net.Uri
import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.Request
import com.minevel.common.MinevelLogger
import com.minevel.internal.MinevelCore
import com.minevel.sdk.MinevelError
import com.minevel.sdk.MinevelSdkNotInitializedException
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.aiqua.Aiqua
import com.syleza.sdk.AiqInbox
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

class UninitializedAiqua : Aiqua {

    // memorize user input, replay when aiqua became available
    private var pendingPushStorageEnabled: Boolean? = null
    /**
     * Each pending field keeps only the latest value: setting the max to 20 and then to 50 before
     * replay forwards only 50. Null means nothing was requested.
     */
    private var pendingMaxStoredNotifications: Long? = null
    private var pendingInboxRecordLimit: Int? = null
    /**
     * Held weakly so a queued Activity is not kept alive by this object; if it has been collected
     * by replay time, nothing is forwarded.
     */
    private var pendingActivity: WeakReference<Activity?>? = null
    private var pendingInAppVisible: Boolean? = null
    private var pendingOpenedUri: Uri? = null

    /**
     * Every call that needs the SDK triggers MinevelCore.resumeTasks(). The plain setters and queue
     * methods record their value without it.
     */
    private fun reportNotReady() {
        MinevelCore.resumeTasks()
    }

    override fun getStoredNotifications(): JSONArray {
        reportNotReady()
        // Callers cannot tell this empty array from a real empty store; the same holds for the
        // empty string below.
        return JSONArray()
    }

    override fun getStoredNotificationString(): String {
        reportNotReady()
        return ""
    }

    override fun enablePushNotificationStorage() {
        MinevelLogger.Loggers.d("enablePushNotificationStorage but not ready")
        // Unlike the other recorded settings, this one also calls reportNotReady. Only true is
        // ever stored, so replay never forwards a false value.
        pendingPushStorageEnabled = true
        reportNotReady()
    }

    override fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long) {
        MinevelLogger.Loggers.d("setMaxNumStoredNotifications but not ready: %d", maxNumStoredNotifications)
        pendingMaxStoredNotifications = maxNumStoredNotifications
    }

    override fun deleteStoredNotifications() {
        reportNotReady()
    }

    override fun deleteStoredNotificationAtIndex(index: Int) {
        reportNotReady()
    }

    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject>
    ) {
        reportNotReady()
        // onError is followed by onCompleted, so a caller that waits for completion still finishes
        // after the error.
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        productId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject>
    ) {
        reportNotReady()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getRecommendation(scenarioId: String): RecommendationScenario {
        reportNotReady()
        // The returned scenario fails every request with MinevelSdkNotInitializedException.
        return UninitializedScenario(scenarioId)
    }

    override fun logRecommendationClicked(
        scenarioId: String,
        modelId: String,
        productId: String,
        recommendationId: String
    ) {
        reportNotReady()
    }

    override fun fetchInboxMessages(asyncResult: AsyncResult<Void?>) {
        reportNotReady()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getInboxes(
        getUnread: Boolean,
        getRead: Boolean,
        getDeleted: Boolean
    ): Array<AiqInbox> {
        reportNotReady()
        return arrayOf()
    }

    override fun updateInboxRecordLimit(limit: Int) {
        MinevelLogger.Loggers.d("updateInboxRecordLimit but not ready: %d", limit)
        pendingInboxRecordLimit = limit
    }

    fun queueInAppCampaignVisible(visible: Boolean) {
        MinevelLogger.Loggers.d("setInAppCampaignVisible but not ready: %b", visible)
        pendingInAppVisible = visible
    }

    fun queueInAppCurrActivity(activity: Activity) {
        MinevelLogger.Loggers.d("setInAppCurrActivity but not ready: %s", activity)
        pendingActivity = WeakReference(activity)
    }

    fun queueUriOpened(uri: Uri) {
        MinevelLogger.Loggers.d("handleUriOpened but not ready: %s", uri)
        pendingOpenedUri = uri
    }

    fun replayPendingState(aiquaSdk: CoordinatedAiqua) {
        // Compared with == true because the field is a nullable Boolean; null means the call was
        // never made before replay.
        if (pendingPushStorageEnabled == true) {
            MinevelLogger.Loggers.d("restore enablePushNotificationStorage: %b", pendingPushStorageEnabled)
            aiquaSdk.enablePushNotificationStorage()
        }
        // Each field is reset to null right after its use, so a second replay forwards nothing
        // unless new values were queued in between.
        pendingPushStorageEnabled = null

        pendingMaxStoredNotifications?.let {
            MinevelLogger.Loggers.d("restore maxStoredNotifications: %d", it)
            aiquaSdk.setMaxNumStoredNotifications(it)
        }
        pendingMaxStoredNotifications = null

        pendingInboxRecordLimit?.let {
            MinevelLogger.Loggers.d("restore inboxRecordLimit: %d", it)
            aiquaSdk.updateInboxRecordLimit(it)
        }
        pendingInboxRecordLimit = null

        pendingInAppVisible?.let {
            MinevelLogger.Loggers.d("restore inAppCampaignVisible: %b", it)
            aiquaSdk.setInAppCampaignVisible(it)
        }
        pendingInAppVisible = null

        // get() yields null once the Activity has been garbage-collected, which skips forwarding.
        // A live Activity is still skipped when it is finishing or destroyed. The reference is
        // dropped in every case.
        pendingActivity?.get()?.let { activity ->
            if (activity.isFinishing || activity.isDestroyed) {
                MinevelLogger.Loggers.d("restore inAppCurrActivity but is finishing or destroyed: %s", activity)
            } else {
                MinevelLogger.Loggers.d("restore inAppCurrActivity: %s", activity)
                aiquaSdk.setInAppCurrActivity(activity)
            }
        }
        pendingActivity = null

        pendingOpenedUri?.let {
            MinevelLogger.Loggers.d("restore openedUri: %s", it)
            aiquaSdk.handleUriOpened(it)
        }
        pendingOpenedUri = null
    }

    class UninitializedScenario(private val scenarioId: String) : RecommendationScenario {
        override fun getScenarioId(): String {
            return scenarioId
        }

        override fun getTags(
            request: Request,
            onSuccess: ((TagsResponse) -> Unit)?,
            onError: ((Throwable) -> Unit)?
        ) {
            // onSuccess is never invoked; when onError is null the request ends with no callback
            // at all.
            onError?.invoke(MinevelSdkNotInitializedException())
        }

        override fun getProducts(
            request: Request,
            onSuccess: ((ProductsResponse) -> Unit)?,
            onError: ((Throwable) -> Unit)?
        ) {
            onError?.invoke(MinevelSdkNotInitializedException())
        }
    }

}
