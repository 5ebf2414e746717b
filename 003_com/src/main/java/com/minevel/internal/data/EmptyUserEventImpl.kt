/*
 * Implements UserEvent so that both attribution window setters and all six logEvent overloads
 * discard their arguments and call MinevelSdk.handleSdkNotInitialized instead of recording
 * anything.
 */
package com.minevel.internal.data

import com.minevel.internal.MinevelSdk
import com.minevel.sdk.data.UserEvent
import org.json.JSONObject

internal class EmptyUserEventImpl: UserEvent {
    override fun setAttributionWindow(seconds: Long) {
        handleApiCall()
    }

    override fun setClickAttributionWindow(seconds: Long) {
        handleApiCall()
    }

    override fun logEvent(eventName: String) {
        handleApiCall()
    }

    override fun logEvent(eventName: String, valueToSum: Double) {
        handleApiCall()
    }

    override fun logEvent(eventName: String, eventInfo: JSONObject?) {
        handleApiCall()
    }

    override fun logEvent(eventName: String, valueToSum: Double, valueToSumCurrency: String?) {
        handleApiCall()
    }

    override fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?) {
        handleApiCall()
    }

    override fun logEvent(
        eventName: String,
        eventInfo: JSONObject?,
        valueToSum: Double?,
        valueToSumCurrency: String?
    ) {
        handleApiCall()
    }

    /**
     * Shared by all eight overrides, so the not-initialized handling lives in this one place.
     */
    private fun handleApiCall() {
        MinevelSdk.handleSdkNotInitialized()
    }
}
