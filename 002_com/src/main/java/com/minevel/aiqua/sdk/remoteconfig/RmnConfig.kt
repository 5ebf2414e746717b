/*
 * Holds a marketplace id and two optional strings, and converts them to and from JSON text for
 * storage.
 */
package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONObject

class RmnConfig(val marketPlaceId: Int, val api: String?, val event: String?) {
    companion object {
        /**
         * Returns null for null or unparseable input, including the text "null". Absent keys
         * become 0 and "", so a parsed api or event is never null.
         */
        fun parse(rawJson: String?) : RmnConfig? {
            if (rawJson == null) {
                return null
            }

            return try {
                val json = JSONObject(rawJson)

                RmnConfig(
                    json.optInt("marketPlaceId"),
                    json.optString("api", ""),
                    json.optString("event", "")
                )
            } catch (err: Throwable) {
                null
            }
        }
    }

    /**
     * org.json drops a key that is put with a null value, so a null api comes back from parse as
     * "".
     */
    fun toJson() : JSONObject {
        return JSONObject()
            .put("marketPlaceId", marketPlaceId)
            .put("api", api)
            .put("event", event)
    }

    override fun toString(): String {
        return "RmnConfig(marketPlaceId=$marketPlaceId, api=$api, event=$event)"
    }

    /**
     * Combines the same three fields that equals compares, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = marketPlaceId.hashCode()
        result = 31 * result + (api?.hashCode() ?: 0)
        result = 31 * result + (event?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RmnConfig) return false

        if (marketPlaceId != other.marketPlaceId) return false
        if (api != other.api) return false
        if (event != other.event) return false

        return true
    }
}
