/*
 * Answers Aiqua calls before the module is ready. Reads return empty values, and async requests
 * fail at once with ModuleNotInitialized followed by onCompleted. Deletes and click logging are
 * only logged. Some settings calls, plus three extra defer methods, are recorded in nullable
 * fields. Only the last value of each is kept. restoreState later replays each recorded value on a
 * CoordinatedAiqua in a fixed order and then clears it, so a second restoreState call replays
 * nothing.
 */
package com.minevel.internal.aiqua

import android.app.Activity
import android.net.Uri
import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.aiqua.api.model.Product
import com.minevel.aiqua.api.model.Tag
import com.minevel.aiqua.api.request.Request
import com.minevel.common.MinevelLogger
import com.minevel.internal.InternalSdkManager
import com.minevel.sdk.MinevelError
import com.minevel.sdk.MinevelSdkNotInitializedException
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.aiqua.Aiqua
import com.syleza.sdk.AiqInbox
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for `Aiqua` while the AIQUA module is not ready; some calls are kept
 * and replayed on a [CoordinatedAiqua] by [restoreState].
 */
class DeferredAiqua: Aiqua {

    /**
     * Null means the matching call never happened. Each field holds the last value given and is
     * reset to null by restoreState after replay.
     */
    private var pendingStorageEnabled: Boolean? = null
    private var pendingMaxNumStored: Long? = null
    private var pendingInboxRecordLimit: Int? = null
    private var pendingInAppCampaignVisible: Boolean? = null
    /**
     * Held weakly so this object does not keep the activity alive. restoreState skips it if it has
     * been collected.
     */
    private var pendingActivity: WeakReference<Activity>? = null
    private var pendingUri: Uri? = null

    private fun logNotReady() {
        MinevelLogger.Loggers.d("AIQUA module is not ready")
    }

    override fun getStoredNotifications(): JSONArray {
        logNotReady()
        return JSONArray()
    }

    override fun getStoredNotificationString(): String {
        logNotReady()
        return ""
    }

    /**
     * Only true is ever stored here, so restoreState's == true check separates "called" from
     * "never called".
     */
    override fun enablePushNotificationStorage() {
        MinevelLogger.Loggers.d("enablePushNotificationStorage but not ready")
        pendingStorageEnabled = true
        logNotReady()
    }

    /**
     * A later call overwrites an earlier one: calling with 10 and then 50 replays only 50.
     */
    override fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long) {
        MinevelLogger.Loggers.d("setMaxNumStoredNotifications but not ready: %d", maxNumStoredNotifications)
        pendingMaxNumStored = maxNumStoredNotifications
    }

    /**
     * Deletions are not recorded, so restoreState has nothing to replay for them.
     */
    override fun deleteStoredNotifications() = logNotReady()

    override fun deleteStoredNotificationAtIndex(index: Int) = logNotReady()

    /**
     * The callback gets onError and then onCompleted directly on the caller's thread, and never a
     * success.
     */
    override fun getRecommendationWithScenarioId(scenarioId: String?, queryParameters: JSONObject?, asyncResult: AsyncResult) {
        logNotReady()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getRecommendationWithScenarioId(scenarioId: String?, productId: String?, queryParameters: JSONObject?, asyncResult: AsyncResult) {
        logNotReady()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    /**
     * The returned scenario keeps the requested id but fails both of its own fetches.
     */
    override fun getRecommendation(scenarioId: String): RecommendationScenario {
        logNotReady()
        return UninitializedScenario(scenarioId)
    }

    override fun logRecommendationClicked(scenarioId: String, modelId: String, productId: String, recommendationId: String) {
        logNotReady()
    }

    override fun fetchInboxMessages(asyncResult: AsyncResult) {
        logNotReady()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getInboxes(getUnread: Boolean, getRead: Boolean, getDeleted: Boolean): Array<AiqInbox> {
        logNotReady()
        return emptyArray()
    }

    override fun updateInboxRecordLimit(limit: Int) {
        MinevelLogger.Loggers.d("updateInboxRecordLimit but not ready: %d", limit)
        pendingInboxRecordLimit = limit
    }

    fun deferInAppCampaignVisible(isVisible: Boolean) {
        MinevelLogger.Loggers.d("setInAppCampaignVisible but not ready: %b", isVisible)
        pendingInAppCampaignVisible = isVisible
    }

    fun deferCurrentActivity(activity: Activity) {
        MinevelLogger.Loggers.d("setInAppCurrActivity but not ready: %s", activity)
        pendingActivity = WeakReference(activity)
    }

    fun deferUriOpened(uri: Uri) {
        MinevelLogger.Loggers.d("handleUriOpened but not ready: %s", uri)
        pendingUri = uri
    }

    /**
     * Replay order is storage enable, max stored count, inbox limit, in-app visibility, activity,
     * then URI. For example, after enablePushNotificationStorage() and
     * setMaxNumStoredNotifications(50), this calls aiquaSdk.enablePushNotificationStorage() and
     * then setMaxNumStoredNotifications(50). Every field is cleared whether or not it was
     * replayed.
     */
    fun restoreState(aiquaSdk: CoordinatedAiqua) {
        if (pendingStorageEnabled == true) {
            MinevelLogger.Loggers.d("restore enablePushNotificationStorage: %b", pendingStorageEnabled)
            aiquaSdk.enablePushNotificationStorage()
        }
        pendingStorageEnabled = null

        // The log reads the field again, which still equals it because the field is nulled only
        // after the block.
        pendingMaxNumStored?.let {
            MinevelLogger.Loggers.d("restore maxStoredNotifications: %d", pendingMaxNumStored)
            aiquaSdk.setMaxNumStoredNotifications(it)
        }
        pendingMaxNumStored = null

        pendingInboxRecordLimit?.let {
            MinevelLogger.Loggers.d("restore inboxRecordLimit: %d", pendingInboxRecordLimit)
            aiquaSdk.updateInboxRecordLimit(it)
        }
        pendingInboxRecordLimit = null

        pendingInAppCampaignVisible?.let {
            MinevelLogger.Loggers.d("restore inAppCampaignVisible: %b", pendingInAppCampaignVisible)
            aiquaSdk.setInAppCampaignVisible(it)
        }
        pendingInAppCampaignVisible = null

        // If the activity was collected, get() yields null and nothing runs. A finishing or
        // destroyed activity is logged but not passed on. Either way the reference is dropped
        // below.
        pendingActivity?.get()?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                MinevelLogger.Loggers.d("restore inAppCurrActivity: %s", activity)
                aiquaSdk.setCurrentActivity(activity)
            } else {
                MinevelLogger.Loggers.d("restore inAppCurrActivity but is finishing or destroyed: %s", activity)
            }
        }
        pendingActivity = null

        // The URI is handled last, after any saved activity has been passed to aiquaSdk.
        pendingUri?.let {
            MinevelLogger.Loggers.d("restore openedUri: %s", it)
            aiquaSdk.handleUriOpened(it)
        }
        pendingUri = null
    }

    /**
     * Returned for lookups made before readiness. Both fetches report
     * MinevelSdkNotInitializedException through onError and never call onSuccess. When onError is
     * null, the failure is not reported.
     */
    class UninitializedScenario(private val scenarioId: String) : RecommendationScenario {

        /**
         * Returns the id given at construction, so callers can still tell which scenario they
         * asked for.
         */
        override fun getScenarioId(): String = scenarioId

        override fun getTags(request: Request, onSuccess: ((List<Tag>) -> Unit)?, onError: ((Throwable) -> Unit)?) {
            onError?.invoke(MinevelSdkNotInitializedException())
        }

        override fun getProducts(request: Request, onSuccess: ((List<Product>) -> Unit)?, onError: ((Throwable) -> Unit)?) {
            onError?.invoke(MinevelSdkNotInitializedException())
        }
    }
}
