/*
 * Wraps a clicked push payload, parsing notificationId, title and message once from the raw JSON
 * string; invalid JSON is logged and read as empty, giving id 0 and empty strings. toJsonObject
 * and from convert to and from a stored record.
 */
package com.minevel.sdk.push.notification

import com.minevel.common.MinevelLogger
import com.minevel.common.json.JSONHelper
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class Notification internal constructor(
    val rawJsonString: String,
    val displayTime: Date,
    val keyValuePairs: Map<String, Any>?,
) {
    val notificationId: Long
    val title: String
    val message: String

    init {
        val json = try {
            JSONObject(rawJsonString)
        } catch (e: JSONException) {
            MinevelLogger.Loggers.e(e, "Invalid notification payload: " + rawJsonString)
            JSONObject()
        }
        notificationId = json.optLong("notificationId")
        title = json.optString("title")
        message = json.optString("message")
    }

    fun toJsonObject() = JSONObject().apply {
        put("notificationId", notificationId)
        put("title", title)
        put("message", message)
        put("rawData", rawJsonString)
        put("displayTime", displayTime.time)
        put("qgPayload", keyValuePairs?.let { JSONObject(it) })
    }

    companion object {
        /**
         * rawData is parsed again, so id, title and message come from it rather than from the
         * stored top-level fields; a missing displayTime becomes epoch 0.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun from(json: JSONObject) = Notification(
            rawJsonString = json.optString("rawData"),
            displayTime = Date(json.optLong("displayTime", 0)),
            keyValuePairs = json.optJSONObject("qgPayload")?.let { JSONHelper.toMap(it) },
        )
    }
}
