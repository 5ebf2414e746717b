/*
 * Wraps one campaign record. parse returns null instead of throwing: a missing "inApp" object, or
 * any throwable from InAppContent.fromJson, is logged and swallowed. Other missing keys default to
 * 0 or empty strings, except notificationId, which defaults to -1, the value the in-app log
 * functions skip.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.MinevelLogger
import org.json.JSONObject

data class Campaign private constructor(
    val rno: Int,
    val inApp: InAppContent,
    val notificationId: Long,
    val source: String,
    val type: String,
    val ttl: Long
) {
    companion object {
        @JvmStatic
        internal fun parse(jsonObject: JSONObject): Campaign? = try {
            Campaign(
                rno = jsonObject.optInt("rno", 0),
                inApp = jsonObject.getJSONObject("inApp").let { InAppContent.fromJson(it) },
                notificationId = jsonObject.optLong("notificationId", -1),
                source = jsonObject.optString("source", ""),
                type = jsonObject.optString("type", ""),
                ttl = jsonObject.optLong("ttl", 0)
            )
        } catch (throwable: Throwable) {
            MinevelLogger.Loggers.d(throwable, "parse campaign failed: %s", jsonObject)
            null
        }
    }
}
