/*
 * An event name with a timestamp that defaults to creation time and optional JSON parameters,
 * which a second constructor can parse from a string.
 */
package com.minevel.aiqua.sdk.model

import com.minevel.common.MinevelLogger

import org.json.JSONException
import org.json.JSONObject

data class LoggedEvent(
    val name: String,
    val timestamp: Long = System.currentTimeMillis(),
    val parameters: JSONObject? = null
) {
    constructor(name: String, timestamp: Long = System.currentTimeMillis(), parameters: String?) : this(
        name,
        timestamp, parameters?.let {
            // Malformed JSON is logged and dropped, leaving parameters null instead of throwing.
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                MinevelLogger.d(e, "Invalid JSON format: %s", it)
                null
            }
        }
    )
}
