/*
 * Stands in for the Aiqua interface before the module is initialized, so callers get an answer
 * instead of a crash. Calls that read or delete data report the missing initialization through
 * handleApiCall and return empty values. Async calls get an error and then completion. Setting
 * calls are stored in nullable fields, where null means "never set". Later, restoreSettings
 * replays each stored value on a real AiquaSdk and clears it.
 */
package com.minevel.internal.aiqua

import android.app.Activity
import android.net.Uri

import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.Request
import com.minevel.common.MinevelLogger
import com.minevel.internal.MinevelSdk
import com.minevel.sdk.MinevelError
import com.minevel.sdk.MinevelSdkNotInitializedException
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.aiqua.Aiqua
import com.syleza.sdk.AiqInbox

import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONObject

internal class EmptyAiquaSdk : Aiqua {

    /**
     * Set only to true. Null and false both mean nothing is replayed.
     */
    private var enablePushNotificationStorage: Boolean? = null
    private var maxStoredNotifications: Long? = null
    private var inboxRecordLimit: Int? = null
    /**
     * Held weakly, so the buffer does not keep a closed activity alive while initialization is
     * pending.
     */
    private var inAppCurrActivityRef: WeakReference<Activity>? = null
    private var inAppCampaignVisible: Boolean? = null
    private var openedUri: Uri? = null

    override fun getStoredNotifications(): JSONArray {
        handleApiCall()
        return JSONArray()
    }

    override fun getStoredNotificationString(): String {
        handleApiCall()
        return ""
    }

    override fun enablePushNotificationStorage() {
        MinevelLogger.Loggers.d("enablePushNotificationStorage but not ready")
        // Unlike the other setters, this one stores the flag and also reports the call as not
        // initialized.
        enablePushNotificationStorage = true

        handleApiCall()
    }

    override fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long) {
        MinevelLogger.Loggers.d("setMaxNumStoredNotifications but not ready: %d", maxNumStoredNotifications)
        // Each call overwrites the last, so after setMaxNumStoredNotifications(50) and then (20),
        // only 20 is replayed.
        maxStoredNotifications = maxNumStoredNotifications
    }

    override fun deleteStoredNotifications() {
        handleApiCall()
    }

    override fun deleteStoredNotificationAtIndex(index: Int) {
        handleApiCall()
    }

    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject?>
    ) {
        handleApiCall()
        // onError comes before onCompleted, so callers that wait for completion still finish after
        // seeing the error.
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        productId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject?>
    ) {
        handleApiCall()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getRecommendation(scenarioId: String): RecommendationScenario {
        handleApiCall()

        // The returned scenario keeps the requested ID, but both fetch methods only ever call
        // onError. If onError is null, the caller hears nothing back.
        return object : RecommendationScenario {
            override val scenarioId: String = scenarioId
            override fun getTags(
                request: Request,
                onSuccess: ((TagsResponse) -> Unit)?,
                onError: ((Throwable) -> Unit)?
            ) {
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

    override fun logRecommendationClicked(
        scenarioId: String,
        modelId: String,
        productId: String,
        recommendationId: String
    ) {
        handleApiCall()
    }

    override fun fetchInboxMessages(asyncResult: AsyncResult<Void>) {
        handleApiCall()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getInboxes(getUnread: Boolean, getRead: Boolean, getDeleted: Boolean): Array<AiqInbox> {
        handleApiCall()
        return emptyArray()
    }

    override fun updateInboxRecordLimit(limit: Int) {
        MinevelLogger.Loggers.d("updateInboxRecordLimit but not ready: %d", limit)
        inboxRecordLimit = limit
    }

    fun setInAppCampaignVisible(visible: Boolean) {
        MinevelLogger.Loggers.d("setInAppCampaignVisible but not ready: %b", visible)
        inAppCampaignVisible = visible
    }

    fun setInAppCurrActivity(activity: Activity) {
        MinevelLogger.Loggers.d("setInAppCurrActivity but not ready: %s", activity)
        inAppCurrActivityRef = WeakReference(activity)
    }

    fun handleUriOpened(uri: Uri) {
        MinevelLogger.Loggers.d("handleUriOpened but not ready: %s", uri)
        openedUri = uri
    }

    /**
     * Applies the settings buffered before initialization to the real SDK and clears them.
     */
    fun restoreSettings(aiquaSdk: AiquaSdk) {
        // Each block replays a value only if one was stored, then sets the field back to null
        // whether or not it was replayed. A second call therefore replays nothing.
        if (enablePushNotificationStorage == true) {
            MinevelLogger.Loggers.d("restore enablePushNotificationStorage: %b", enablePushNotificationStorage)
            aiquaSdk.enablePushNotificationStorage()
        }
        enablePushNotificationStorage = null

        maxStoredNotifications?.let {
            MinevelLogger.Loggers.d("restore maxStoredNotifications: %d", maxStoredNotifications)
            aiquaSdk.setMaxNumStoredNotifications(it)
        }
        maxStoredNotifications = null

        inboxRecordLimit?.let {
            MinevelLogger.Loggers.d("restore inboxRecordLimit: %d", inboxRecordLimit)
            aiquaSdk.updateInboxRecordLimit(it)
        }
        inboxRecordLimit = null

        inAppCampaignVisible?.let {
            MinevelLogger.Loggers.d("restore inAppCampaignVisible: %b", inAppCampaignVisible)
            aiquaSdk.setInAppCampaignVisible(it)
        }
        inAppCampaignVisible = null

        // The reference may already be cleared. An activity that is finishing or destroyed is
        // logged and skipped rather than handed to the real SDK.
        inAppCurrActivityRef?.get()?.let { activity ->
            if (activity.isFinishing || activity.isDestroyed) {
                MinevelLogger.Loggers.d("restore inAppCurrActivity but is finishing or destroyed: %s", activity)
            } else {
                MinevelLogger.Loggers.d("restore inAppCurrActivity: %s", activity)
                aiquaSdk.setInAppCurrActivity(activity)
            }
        }
        inAppCurrActivityRef = null

        // The opened URI is replayed last, after the in-app activity and visibility settings have
        // been applied.
        openedUri?.let {
            MinevelLogger.Loggers.d("restore openedUri: %s", openedUri)
            aiquaSdk.handleUriOpened(it)
        }
        openedUri = null
    }

    /**
     * All not-initialized reporting goes through this one call, so changing its behaviour changes
     * every method that calls it.
     */
    private fun handleApiCall() {
        MinevelSdk.handleSdkNotInitialized()
    }
}
