/*
 * Holds an API key and two host names and converts them to and from JSON.
 */
package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONObject

internal data class AiDealConfig(
    val apiKey: String?,
    val socketHost: String?,
    val apiHost: String?
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("apiKey", apiKey)
            .put("socketHost", socketHost)
            .put("apiHost", apiHost)
    }

    companion object {
        /**
         * Returns null for null or malformed input, while a missing key becomes an empty string.
         * toJson omits null fields, because JSONObject.put removes a key when given null.
         */
        fun parse(rawJson: String?): AiDealConfig? {
            return try {
                rawJson?.let {
                    val json = JSONObject(it)
                    AiDealConfig(
                        apiKey = json.optString("apiKey", ""),
                        socketHost = json.optString("socketHost", ""),
                        apiHost = json.optString("apiHost", "")
                    )
                }
            } catch (t: Throwable) {
                null
            }
        }
    }
}
