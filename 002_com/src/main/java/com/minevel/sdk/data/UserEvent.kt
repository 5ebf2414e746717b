package com.minevel.sdk.data

import org.json.JSONObject

/**
 * A data container for holding all event related methods.
 */
interface UserEvent {

    /**
     * Set AttributionWindow
     *
     * @param seconds attribution Windows
     */
    @SuppressWarnings("unused")
    fun setAttributionWindow(seconds: Long)

    /**
     * Set ClickAttributionWindow
     *
     * @param seconds click attribution Windows
     */
    @SuppressWarnings("unused")
    fun setClickAttributionWindow(seconds: Long)

    /**
     * Log an event.
     *
     * @param eventName name of the event to be logged
     */
    @SuppressWarnings("unused")
    fun logEvent(eventName: String)

    /**
     * Log an event with value to track.
     *
     * @param eventName name of the event to be logged
     * @param valueToSum the numeric value to be summed for this event
     */
    @SuppressWarnings("unused")
    fun logEvent(eventName: String, valueToSum: Double)

    /**
     * Log an event with a name and a JSON object.
     *
     * @param eventName name of the event to be logged
     * @param eventInfo a custom JSON object containing info for the event
     */
    @SuppressWarnings("unused")
    fun logEvent(eventName: String, eventInfo: JSONObject?)

    /**
     * Log an event with value to track for a specified currency.
     *
     * **IMPORTANT** Please always convert the currency into the standard 3-digit code defined by ISO 4217 format.
     * For example., Taiwan dollars should be stored in the currency code *TWD*; USD is *USD*
     *
     * @param eventName name of the event to be logged
     * @param valueToSum the numeric value to be summed for this event
     * @param valueToSumCurrency the currency code of the value
     */
    @SuppressWarnings("unused")
    fun logEvent(eventName: String, valueToSum: Double, valueToSumCurrency: String?)

    /**
     * Log an event with a JSON object and value to track.
     *
     * @param eventName name of the event to be logged
     * @param eventInfo a custom JSON object containing info for the event
     * @param valueToSum the numeric value to be summed for this event
     */
    @SuppressWarnings("unused")
    fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?)

    /**
     * Log an event with all optional arguments.
     *
     * **IMPORTANT** Please always convert the currency into the standard 3-digit code defined by ISO 4217 format.
     * For example., Taiwan dollars should be stored in the currency code *TWD*; USD is *USD*
     *
     * @param eventName name of the event to be logged
     * @param eventInfo a custom JSON object containing info for the event
     * @param valueToSum the numeric value to be summed for this event, default is **null**
     * @param valueToSumCurrency the currency code of the value, default is **null**
     */
    @SuppressWarnings("unused")
    fun logEvent(
        eventName: String,
        eventInfo: JSONObject? = null,
        valueToSum: Double? = null,
        valueToSumCurrency: String? = null
    )
}
