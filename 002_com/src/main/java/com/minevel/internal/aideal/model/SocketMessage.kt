/*
 * Decodes a message sent from page script into an optional id, an event name and a data payload.
 * parse wraps parseJson and turns any error into a logged null.
 */
package com.minevel.internal.aideal.model

import com.minevel.common.MinevelLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class SocketMessage private constructor(val id: String?, val event: String, val data: Any?) {

    companion object {

        fun parseJson(jsonObject: JSONObject): SocketMessage {
            return SocketMessage(
                id = jsonObject.optString("id", null),
                event = jsonObject.getString("event"),
                data = parseData(jsonObject.optString("data"))
            )
        }

        fun parse(argString: String): SocketMessage? {
            return try {
                parseJson(JSONObject(argString))
            } catch (e: Exception) {
                MinevelLogger.w("AiDeal", e.message)
                null
            }
        }

        /**
         * Tries an object first, then an array, and falls back to the raw text. For example,
         * "[1,2]" fails as an object and becomes a JSONArray, while "hi" stays a String.
         */
        private fun parseData(json: String?): Any? {
            if (json.isNullOrEmpty()) {
                return null
            }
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
