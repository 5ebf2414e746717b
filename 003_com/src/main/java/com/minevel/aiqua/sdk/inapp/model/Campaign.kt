/*
 * Models one in-app campaign: a number, its in-app content, a notification id, source, type and
 * ttl. from builds it from JSON and toJsonObject writes it back under the same keys. Both catch
 * every exception, log it at debug level and return null rather than throwing.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.MinevelLogger.Loggers
import org.json.JSONObject

internal data class Campaign private constructor(
    val rno: Int,
    val inApp: InAppContent,
    val notificationId: Long,
    val source: String,
    val type: String,
    val ttl: Long
) {

    /**
     * The nested content is serialized by InAppContent's own toJsonObject, and any exception there
     * also yields null.
     */
    internal fun toJsonObject(): JSONObject? = kotlin.runCatching {
        JSONObject()
            .put(KEY_RNO, rno)
            .put(KEY_INAPP, inApp.toJsonObject())
            .put(KEY_NOTIFICATION_ID, notificationId)
            .put(KEY_SOURCE, source)
            .put(KEY_TYPE, type)
            .put(KEY_TTL, ttl)
    }.onFailure { t -> Loggers.d(t, "to json failed") }.getOrNull()

    companion object {

        private const val KEY_RNO = "rno"
        private const val KEY_INAPP = "inApp"
        private const val KEY_NOTIFICATION_ID = "notificationId"
        private const val KEY_SOURCE = "source"
        private const val KEY_TYPE = "type"
        private const val KEY_TTL = "ttl"

        // Only "inApp" is required: getJSONObject throws when it is missing or not an object, so
        // the whole campaign becomes null. Other keys fall back to 0, -1, "", "" and 0.
        @JvmStatic
        fun from(jsonObject: JSONObject): Campaign? = runCatching {
            jsonObject.run {
                Campaign(
                    rno = optInt(KEY_RNO, 0),
                    inApp = InAppContent.from(getJSONObject(KEY_INAPP)),
                    notificationId = optLong(KEY_NOTIFICATION_ID, -1L),
                    source = optString(KEY_SOURCE, ""),
                    type = optString(KEY_TYPE, ""),
                    ttl = optLong(KEY_TTL, 0L)
                )
            }
        }.onFailure { t ->
            Loggers.d(t, "parse campaign failed: %s", jsonObject)
        }.getOrNull()
    }
}
