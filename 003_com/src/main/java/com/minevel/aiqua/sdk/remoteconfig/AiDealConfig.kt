/*
 * Holds an API key and two host settings and converts them to and from a JSON object. fromJSON
 * returns null for null or unparsable input, and missing keys become empty strings.
 */
package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONObject

data class AiDealConfig(
    val apiKey: String? = "",
    val socketHost: String? = "",
    val apiHost: String? = "",
) {
    fun toJson(): JSONObject {
        // Putting a null value removes the key, so null fields are left out of the output.
        return JSONObject()
            .put("apiKey", apiKey)
            .put("socketHost", socketHost)
            .put("apiHost", apiHost)
    }

    companion object {
        fun fromJSON(rawJson: String?): AiDealConfig? {
            return rawJson?.let {
                try {
                    val json = JSONObject(rawJson)
                    val apiKey = json.optString("apiKey", "")
                    val socketHost = json.optString("socketHost", "")
                    val apiHost = json.optString("apiHost", "")
                    AiDealConfig(
                        apiKey = apiKey,
                        socketHost = socketHost,
                        apiHost = apiHost
                    )
                } catch (t: Throwable) {
                    null
                }
            }
        }
    }
}
