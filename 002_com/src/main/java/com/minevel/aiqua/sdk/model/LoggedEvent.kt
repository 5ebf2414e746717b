/*
 * Holds a named, timestamped event whose payload can be given as a JSON object or as raw text.
 * Text that fails to parse is logged at debug level and stored as a null payload.
 */
package com.minevel.aiqua.sdk.model

import com.minevel.common.MinevelLogger

import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a logged event.
 */
data class LoggedEvent(val name: String, val timestamp: Long, val payload: JSONObject?) {
    constructor(name: String, timestamp: Long, payload: String?) : this(name, timestamp, parsePayload(payload))
    companion object {
        private fun parsePayload(payload: String?): JSONObject? {
            if (payload != null) {
                try {
                    return JSONObject(payload)
                } catch (e : JSONException) {
                    MinevelLogger.Loggers.d(e, "Invalid JSON format: %s", payload)
                }
            }
            return null
        }
    }

    /**
     * Null when the payload is null or holds no object under parameters.
     */
    val parameters: JSONObject?
        get() = payload?.optJSONObject("parameters")
}
