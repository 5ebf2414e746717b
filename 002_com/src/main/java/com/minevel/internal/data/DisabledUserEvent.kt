/*
 * Implements UserEvent with every method routed to one warning helper, giving an object that
 * accepts all calls, including the six logEvent overloads, without needing a Context.
 */
package com.minevel.internal.data

import com.minevel.internal.InternalSdkManager
import com.minevel.sdk.data.UserEvent
import org.json.JSONObject

/**
 * Every attribution-window and logEvent call drops its arguments and logs that the SDK is not
 * initialized; no event is recorded.
 */
internal class DisabledUserEvent : UserEvent {

    /**
     * Each of the eight overrides calls this, so logNotInitialized runs once per dropped call.
     */
    private fun warnUnavailable() {
        InternalSdkManager.logNotInitialized()
    }

    /**
     * The window length is ignored, so no attribution setting carries over to later events.
     */
    override fun setAttributionWindow(seconds: Long) {
        warnUnavailable()
    }

    override fun setClickAttributionWindow(seconds: Long) {
        warnUnavailable()
    }

    override fun logEvent(eventName: String) {
        warnUnavailable()
    }

    override fun logEvent(eventName: String, valueToSum: Double) {
        warnUnavailable()
    }

    override fun logEvent(eventName: String, eventInfo: JSONObject?) {
        warnUnavailable()
    }

    override fun logEvent(eventName: String, valueToSum: Double, valueToSumCurrency: String?) {
        warnUnavailable()
    }

    override fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?) {
        warnUnavailable()
    }

    override fun logEvent(
        eventName: String,
        eventInfo: JSONObject?,
        valueToSum: Double?,
        valueToSumCurrency: String?
    ) {
        warnUnavailable()
    }
}
