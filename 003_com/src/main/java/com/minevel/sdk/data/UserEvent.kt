package com.minevel.sdk.data

import org.json.JSONObject

/**
 * Performs different actions for event data collection purposes. For details, see Data Tracking.
 */
interface UserEvent {

    /**
     * Sets the attribution window for the current user
     *
     * @param seconds The attribution window time in seconds
     */
    fun setAttributionWindow(seconds: Long)

    /**
     * Sets the click attribution window for current user
     *
     * @param seconds The click attribution window time in seconds
     */
    fun setClickAttributionWindow(seconds: Long)

    /**
     * Logs an event, which is recommended to be sent each time the app goes to foreground.
     * A unique Session ID is randomly generated and set to differentiate different session users.
     *
     * @param eventName A specific event name to describe a meaningful action users perform in the app.
     *                  The inputted name must match what you created in the Industry Vertical or in CDP
     *                   to avoid failed reporting. There is a limitation length of 100 characters.
     */
    fun logEvent(eventName: String)

    /**
     * Logs a event with value the event occurs at a specific point of time, which is recommended
     * to be sent each time the app goes to foreground. A unique Session ID is randomly generated
     * and set to differentiate different session users.
     *
     * @param eventName  A specific event name to describe a meaningful action users perform in the
     *                   app. The inputted name must match what you created in the Industry Vertical
     *                   or in CDP to avoid failed reporting. There is a limitation length of 100
     *                   characters.
     * @param valueToSum The numeric value of the event.
     */
    fun logEvent(eventName: String, valueToSum: Double)

    /**
     * Logs an event in a `JSONObject` which supports up to 16 levels of nesting.
     *
     * @param eventName A specific event name to describe a meaningful action users perform in the
     *                  app. The inputted name must match what you created in the Industry Vertical
     *                  or in CDP to avoid failed reporting. There is a limitation length of 100
     *                  characters.
     * @param eventInfo The event data that you want to log
     */
    fun logEvent(eventName: String, eventInfo: JSONObject?)

    /**
     * Logs a event with value the event occurs at a specific point of time, which is recommended
     * to be sent each time the app goes to foreground. A unique Session ID is randomly generated
     * and set to differentiate different session users.
     *
     * @param eventName          A specific event name to describe a meaningful action users perform
     *                           in the app. The inputted name must match what you created in the
     *                           Industry Vertical or in CDP to avoid failed reporting. There is a
     *                           limitation length of 100 characters.
     * @param valueToSum         The numeric value of the event.
     * @param valueToSumCurrency The standard currency codes for the valueToSum parameter.
     */
    fun logEvent(
        eventName: String,
        valueToSum: Double,
        valueToSumCurrency: String?
    )

    /**
     * Logs a event with value the event occurs at a specific point of time, which is recommended
     * to be sent each time the app goes to foreground. A unique Session ID is randomly generated
     * and set to differentiate different session users.
     *
     * @param eventName  A specific event name to describe a meaningful action users perform in the
     *                   app. The inputted name must match what you created in the Industry Vertical
     *                   or in CDP to avoid failed reporting. There is a limitation length of 100
     *                   characters.
     * @param eventInfo  The event data that you want to log
     * @param valueToSum The numeric value of the event.
     */
    fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?)

    /**
     * Logs a event with value the event occurs at a specific point of time, which is recommended
     * to be sent each time the app goes to foreground. A unique Session ID is randomly generated
     * and set to differentiate different session users.
     *
     * @param eventName          A specific event name to describe a meaningful action users perform
     *                           in the app. The inputted name must match what you created in the
     *                           Industry Vertical or in CDP to avoid failed reporting. There is a
     *                           limitation length of 100 characters.
     * @param eventInfo          The event data that you want to log
     * @param valueToSum         The numeric value of the event.
     * @param valueToSumCurrency The standard currency codes for the valueToSum parameter.
     */
    fun logEvent(
        eventName: String, eventInfo: JSONObject? = null,
        valueToSum: Double? = null,
        valueToSumCurrency: String? = null
    )
}
