/*
 * Switches the SDK from one app ID to another in two phases. switchAppId logs a switch event,
 * deactivates the profile, stops data sending and starts a flush. SwitchFlushCallback then picks
 * up when the flush reports back. On flush success, or on failure with abortOnError false,
 * performSwitch moves the SDK to the target ID and reconfigures it. On failure with abortOnError
 * true, abortSwitch restores the profile and sending and marks initialization as errored. Every
 * caller notification is posted to the main handler.
 */
package com.minevel.internal.util

import android.app.Application
import com.minevel.aiqua.sdk.SdkCoordinator
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.internal.InternalSdkManager
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import org.json.JSONObject

internal object AppIdSwitcher {
    private fun notifyStarted(asyncResult: AsyncResult<Unit>) {
        asyncResult.onStarted()
    }

    // should call on main thread
    private fun notifySuccess(asyncResult: AsyncResult<Unit>) {
        asyncResult.onSuccess(null)
        asyncResult.onCompleted()
    }

    // should call on main thread
    private fun notifyFailure(asyncResult: AsyncResult<Unit>) {
        asyncResult.onError(MinevelError.SwitchAppIdFailed)
        asyncResult.onCompleted()
    }

    /**
     * Called twice on a successful switch: once in switchAppId before the flush, and again in
     * performSwitch after the target ID has been set.
     */
    private fun sendSwitchEvent(application: Application, originalAppId: String, targetAppId: String) {
        SdkCoordinator.getInstance(application)
            .logEventWithInfo("aiq_switch_app_id", JSONObject().put("from", originalAppId).put("to", targetAppId))
    }

    private fun abortSwitch(application: Application, asyncResult: AsyncResult<Unit>?) {
        Loggers.d("abort switch app Id")
        val sdkCoordinator = SdkCoordinator.getInstance(application)

        Loggers.d("delete switch app id events")
        // Runs before sending is re-enabled below, so switch events still queued from switchAppId
        // are removed before they can be sent.
        sdkCoordinator.deleteSwitchAppIdEvents()

        Loggers.d("set active profile to true")
        sdkCoordinator.setActiveProfile(true)

        Loggers.d("enable sending data")
        sdkCoordinator.setSendDataEnabled(true)

        // The active app ID is never changed on this path, yet the flavor state becomes Error with
        // SwitchAppIdFailed.
        InternalSdkManager.getFlavor().updateState(Minevel.InitializationState.Error, MinevelError.SwitchAppIdFailed)

        Loggers.d("switch app id failed")

        if (asyncResult != null) {
            MinevelUtil.postMainHandler { notifyFailure(asyncResult) }
        }
    }

    private fun performSwitch(
        application: Application, configuration: Map<String, Any?>?,
        originalAppId: String,
        targetAppId: String,
        asyncResult: AsyncResult<Unit>?
    ) {
        Loggers.d("switch app id: %s -> %s", originalAppId, targetAppId)
        val sdkCoordinator = SdkCoordinator.getInstance(application)

        Loggers.d("clear app id data")
        // Ordered before setAppId, so the cleared data is the data held while the original ID was
        // still active.
        sdkCoordinator.resetUserData(true)

        Loggers.d("set active app id: %s", targetAppId)
        SdkCoordinator.setAppId(application, targetAppId)

        Loggers.d("enable sending data")
        // Sending was turned off in switchAppId and is turned back on only once the target ID is
        // in place.
        sdkCoordinator.setSendDataEnabled(true)

        Loggers.d("update basic user data")
        sdkCoordinator.refreshUserDetails(application)

        Loggers.d("send switch app id event: %s -> %s", originalAppId, targetAppId)
        sendSwitchEvent(application, originalAppId, targetAppId)

        Loggers.d("set active profile to true")
        sdkCoordinator.setActiveProfile(true)

        Loggers.d("switch app id success")
        if (asyncResult != null) {
            // Success is posted before configure runs, so the caller's onSuccess and onCompleted
            // do not reflect the outcome of configure.
            MinevelUtil.postMainHandler { notifySuccess(asyncResult) }
        }

        Loggers.d("configure with app ID (switch): %s, %s", targetAppId, configuration)
        InternalSdkManager.getFlavor().configure(application, targetAppId, configuration)
    }

    fun switchAppId(
        application: Application,
        configuration: Map<String, Any?>?,
        originalAppId: String,
        targetAppId: String,
        abortOnError: Boolean,
        asyncResult: AsyncResult<Unit>?,
    ) {
        Loggers.d("start switch app id: %s -> %s, %b", originalAppId, targetAppId, abortOnError)
        // A null asyncResult means the whole switch runs without any caller callbacks.
        if (asyncResult != null) {
            MinevelUtil.postMainHandler { notifyStarted(asyncResult) }
        }

        val sdkCoordinator = SdkCoordinator.getInstance(application)

        Loggers.d("send switch app id event: %s -> %s", originalAppId, targetAppId)
        sendSwitchEvent(application, originalAppId, targetAppId)

        Loggers.d("set active profile to false")
        // The event is logged while sending is still on, and only then are the profile and sending
        // turned off, so the flush below covers it.
        sdkCoordinator.setActiveProfile(false)

        Loggers.d("disable sending data")
        sdkCoordinator.setSendDataEnabled(false)

        Loggers.d("start flush data")
        // Nothing after this call continues the switch; the callback's onSuccess or onError
        // decides whether performSwitch or abortSwitch runs.
        sdkCoordinator.flush(
            SwitchFlushCallback(
                application,
                configuration,
                originalAppId,
                targetAppId,
                asyncResult,
                abortOnError,
            )
        )
    }

    // Continues or aborts the switch once pending data has been flushed
    private class SwitchFlushCallback(
        private val application: Application,
        private val configuration: Map<String, Any?>?,
        private val originalAppId: String,
        private val targetAppId: String,
        private val asyncResult: AsyncResult<Unit>?,
        private val abortOnError: Boolean,
    ) : AsyncResult<Unit>() {
        /**
         * A successful flush always continues to performSwitch, whatever abortOnError is.
         */
        override fun onSuccess(result: Unit?) {
            Loggers.d("flush data success")

            AppIdSwitcher.performSwitch(
                application,
                configuration,
                originalAppId,
                targetAppId,
                asyncResult
            )
        }

        override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) {
            // With abortOnError false, a failed flush is treated like a successful one and the
            // switch still completes.
            if (abortOnError) {
                Loggers.d("flush data failed (abort)")

                AppIdSwitcher.abortSwitch(application, asyncResult)
            } else {
                Loggers.d("flush data failed (continue)")
                AppIdSwitcher.performSwitch(
                    application,
                    configuration,
                    originalAppId,
                    targetAppId,
                    asyncResult
                )
            }
        }
    }
}
