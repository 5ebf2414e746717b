/*
 * Holds one logged event with its name, timestamp and optional JSON parameters; the second
 * constructor takes the parameters as raw text and parses them.
 */
package com.minevel.aiqua.sdk.model

import com.minevel.common.MinevelLogger.Loggers
import org.json.JSONException
import org.json.JSONObject

internal data class LoggedEvent(val name: String, val timestamp: Long, val parameters: JSONObject?) {

    constructor(
        name: String,
        timestamp: Long,
        parameters: String?
    ) : this(
        name,
        timestamp,
        if (parameters != null) {
            // Malformed text is logged and stored as null, so absent and invalid parameters look
            // the same afterwards.
            try {
                JSONObject(parameters)
            } catch (e: JSONException) {
                Loggers.d(e, "Invalid JSON format: %s", parameters)
                null
            }
        } else {
            null
        }
    )
}
