/*
 * Parses a JSON message string from a WebView into an optional id, a required event name and a
 * data payload.
 */
package com.minevel.internal.aideal.model

import com.minevel.common.MinevelLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class EmitArgFromWebView private constructor(
    val id: String? = null,
    val event: String,
    val data: Any? = null
) {
    companion object {
        /**
         * Any parse failure, including a missing event, is logged as a warning and returns null.
         */
        fun fromString(argString: String): EmitArgFromWebView? =
            try {
                from(JSONObject(argString))
            } catch (e: Exception) {
                MinevelLogger.w("AiDeal", e.message)
                null
            }

        fun from(jsonObject: JSONObject) =
            EmitArgFromWebView(
                jsonObject.optString("id", null),
                jsonObject.getString("event"),
                parseJSON(jsonObject.optString("data"))
            )

        /**
         * Tries an object, then an array, then keeps the raw text: {"a":1} gives a JSONObject, [1]
         * a JSONArray and hello a String. Missing data arrives as "" from optString and gives
         * null.
         */
        private fun parseJSON(json: String?): Any? {
            if (json.isNullOrEmpty()) return null

            return try {
                JSONObject(json)
            } catch (e: JSONException) {
                try {
                    JSONArray(json)
                } catch (e: JSONException) {
                    json
                }
            }
        }
    }
}
