/*
 * Wraps one push notification: its raw JSON payload, the time it was shown and an optional
 * key-value map. The constructor parses id, title and message out of the raw string. toJsonObject
 * writes everything into one JSON object, and from rebuilds an instance from that shape by
 * re-parsing rawData.
 */
package com.minevel.sdk.push.notification

import com.minevel.common.MinevelLogger
import com.minevel.common.json.toMap
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

class Notification internal constructor(
    val rawJsonString: String,
    val displayTime: Date,
    val keyValuePairs: Map<String, Any?>?
) {
    val notificationId: Long
    val title: String
    val message: String

    init {
        // A malformed payload is logged and replaced by an empty object, so the opt getters below
        // yield 0 and empty strings instead of throwing.
        val json = try {
            JSONObject(rawJsonString)
        } catch (e: JSONException) {
            MinevelLogger.e(e, "Invalid notification payload: $rawJsonString")
            JSONObject()
        }
        notificationId = json.optLong("notificationId")
        title = json.optString("title")
        message = json.optString("message")
    }

    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("notificationId", notificationId)
            put("title", title)
            put("message", message)
            put("rawData", rawJsonString)
            put("displayTime", displayTime.time)
            // With keyValuePairs null the value put is null, which Android's JSONObject treats as
            // removal, so no qgPayload key is written.
            put("qgPayload", keyValuePairs?.let { JSONObject(it) })
        }
    }

    companion object {
        @JvmStatic
        fun from(jsonObject: JSONObject): Notification {
            val rawJsonString = jsonObject.optString("rawData")
            // A missing displayTime falls back to 0 ms, the epoch.
            val displayTime = Date(jsonObject.optLong("displayTime", 0))
            val keyValuePairs = jsonObject.optJSONObject("qgPayload")?.toMap()
            return Notification(rawJsonString, displayTime, keyValuePairs)
        }
    }
}
