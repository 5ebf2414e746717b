/*
 * Forwards attribution-window settings and six logEvent overloads to the SdkCoordinator resolved
 * from a weakly held Context, each overload picking the coordinator method that matches which of
 * value, info and currency it carries. When the context has been collected, calls log the
 * not-initialized message and the event is dropped. The companion offers two notifications that
 * run on the main thread: both log the event JSON, and notifyAdded also turns the event into a
 * Minevel.EventRecord and stores it as the flavor's pending state value.
 */
package com.minevel.internal.data

import android.content.Context
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.internal.InternalSdkManager
import com.minevel.sdk.Minevel
import com.minevel.sdk.data.UserEvent
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class ContextUserEvent(
    context: Context
) : UserEvent {

    /**
     * Weak so that a long-lived event wrapper does not keep the Context reachable; resolveSdk
     * checks it on every call.
     */
    private val contextRef = WeakReference(context)

    /**
     * Returns null and logs that the SDK is not initialized once the context is collected; the
     * event is then dropped, not queued.
     */
    private fun resolveSdk(): com.minevel.aiqua.sdk.SdkCoordinator? {
        val context = contextRef.get()
        if (context == null) {
            InternalSdkManager.logNotInitialized()
            return null
        }
        return com.minevel.aiqua.sdk.SdkCoordinator.getInstance(context)
    }

    override fun setAttributionWindow(seconds: Long) {
        resolveSdk()?.setAttributionWindow(seconds)
    }

    override fun setClickAttributionWindow(seconds: Long) {
        resolveSdk()?.setClickAttributionWindow(seconds)
    }

    override fun logEvent(eventName: String) {
        resolveSdk()?.logEvent(eventName)
    }

    /**
     * Takes a non-null Double, so logEvent(name, null) cannot resolve here and resolves to the
     * JSONObject overload below.
     */
    override fun logEvent(eventName: String, valueToSum: Double) {
        resolveSdk()?.logEventWithValue(eventName, valueToSum)
    }

    override fun logEvent(eventName: String, eventInfo: JSONObject?) {
        resolveSdk()?.logEventWithInfo(eventName, eventInfo)
    }

    override fun logEvent(eventName: String, valueToSum: Double, valueToSumCurrency: String?) {
        resolveSdk()?.logEventWithValueCurrency(eventName, valueToSum, valueToSumCurrency)
    }

    /**
     * Unlike the two- and three-argument value overloads, valueToSum is nullable here, so event
     * info with no sum still goes to logEventWithSum.
     */
    override fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?) {
        resolveSdk()?.logEventWithSum(eventName, eventInfo, valueToSum)
    }

    override fun logEvent(
        eventName: String,
        eventInfo: JSONObject?,
        valueToSum: Double?,
        valueToSumCurrency: String?
    ) {
        resolveSdk()?.logEventWithSumCurrency(eventName, eventInfo, valueToSum, valueToSumCurrency)
    }

    companion object {
        private val callbacks = ArrayList<Any>()

        infix fun notifyAdded(event: JSONObject) {
            // The logging and the pending-state write both run inside runOnMainThread, so the
            // state is only written from the main thread.
            MinevelUtil.runOnMainThread {
                MinevelLogger.d("event added: %s", event)
                for (callback in callbacks) {
                    EventCallbacks.checkCallback(callback)
                    try {
                        // invoking the callback always fails with a NullPointerException
                        throw NullPointerException()
                    } catch (t: Throwable) {
                        MinevelLogger.d(t, "event added callback failed: %s", null)
                    }
                }

                // Each field has its own fallback: parameters becomes null when absent, vts and
                // vtsCurr are null unless the key exists (the has checks keep an absent vts from
                // becoming optDouble's NaN), and a missing qgts falls back to the current time in
                // seconds; the seconds are then scaled to milliseconds, so qgts 120 gives
                // eventTimestamp 120000.
                InternalSdkManager.flavor.getPendingState().value = Minevel.EventRecord(
                    eventName = event.optString("eventName"),
                    parameters = event.optJSONObject("parameters"),
                    eventValueToSum = if (event.has("vts")) event.optDouble("vts") else null,
                    currency = if (event.has("vtsCurr")) event.optString("vtsCurr") else null,
                    eventTimestamp = event.optLong(
                        "qgts",
                        System.currentTimeMillis() / 1000
                    ) * 1000
                )
            }
        }

        infix fun notifySent(event: JSONObject) {
            MinevelUtil.runOnMainThread {
                // Sent notifications only log and leave the pending state untouched, unlike
                // notifyAdded.
                MinevelLogger.d("event sent: %s", event)
                for (callback in callbacks) {
                    EventCallbacks.checkCallback(callback)
                    try {
                        // invoking the callback always fails with a NullPointerException
                        throw NullPointerException()
                    } catch (t: Throwable) {
                        MinevelLogger.d(t, "event sent callback failed: %s", null)
                    }
                }
            }
        }
    }
}
