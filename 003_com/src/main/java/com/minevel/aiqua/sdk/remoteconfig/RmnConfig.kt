/*
 * Holds a marketplace id plus api and event strings from remote config. toJson writes them to a
 * JSONObject and fromJSON rebuilds them from raw text, so both must use the same three key names.
 */
package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONObject

data class RmnConfig(
    val marketPlaceId: Int = 0,
    val api: String? = "",
    val event: String? = ""
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("marketPlaceId", marketPlaceId)
            .put("api", api)
            .put("event", event)
    }

    companion object {
        /**
         * Returns null for null or unparsable input; missing keys fall back to 0 and empty
         * strings.
         */
        fun fromJSON(rawJson: String?): RmnConfig? {
            rawJson?.let {
                return try {
                    val json = JSONObject(rawJson)
                    RmnConfig(
                        marketPlaceId = json.optInt("marketPlaceId"),
                        api = json.optString("api", ""),
                        event = json.optString("event", "")
                    )
                } catch (t: Throwable) {
                    null
                }
            }

            return null
        }
    }
}
