/*
 * Builds one campaign from JSON, and returns null instead of throwing when anything fails. Only
 * the inApp object is required; every other key falls back to a default, such as -1 for a missing
 * notificationId.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.MinevelLogger
import org.json.JSONObject

/**
 * rno, source, type and ttl are private, so outside code sees them only through equals, hashCode
 * and toString.
 */
data class Campaign private constructor (
    private val rno: Int,
    val inApp: InAppContent,
    val notificationId: Long,
    private val source: String,
    private val type: String,
    private val ttl: Long
) {
    companion object {
        fun fromJson(jsonObject: JSONObject): Campaign? {
            try {
                // getJSONObject throws if inApp is missing or not an object, and that error, like
                // any from InAppContent.factory.parse, ends in the catch below.
                return Campaign(
                    jsonObject.optInt("rno", 0),
                    InAppContent.factory.parse(jsonObject.getJSONObject("inApp")),
                    jsonObject.optLong("notificationId", -1),
                    jsonObject.optString("source", ""),
                    jsonObject.optString("type", ""),
                    jsonObject.optLong("ttl", 0)
                )
            } catch (t: Throwable) {
                // Malformed campaigns are logged and skipped
                MinevelLogger.d(t, "parse campaign failed: %s", jsonObject)
                return null
            }
        }
    }
}
