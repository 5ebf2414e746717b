/*
 * Holds a product ad response: the ProductAdsPlacement entries parsed from a JSON body, together
 * with a response id read from response_id. It also carries a request id that the caller of
 * fromJson provides. toJson writes all three back under snake_case keys.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

data class PostProductAdsResponse(
    val placements: List<ProductAdsPlacement> = listOf(),

    // custom data
    val requestId: String? = "",
    val responseId: String? = ""
) {
    companion object {
        /**
         * A null json gives null. Otherwise a result is always built, even when placements is
         * absent and the list comes out empty.
         */
        internal fun fromJson(json: JSONObject?, requestId: String?): PostProductAdsResponse? = if (json == null) {
            null
        } else {
            PostProductAdsResponse(
                placements = (json.optJSONArray("placements") ?: JSONArray())
                    .let { array ->
                        mutableListOf<ProductAdsPlacement>().apply {
                            for (i in 0 until array.length()) {
                                ProductAdsPlacement.fromJson(array.optJSONObject(i))?.let { placement ->
                                    if (placement.ads.isNotEmpty()) {
                                        add(placement)
                                    }
                                }
                            }
                        }
                    },

                requestId = requestId,
                responseId = json.optString("response_id")
            )
        }
    }

    /**
     * request_id is output here, but fromJson takes the request id as a parameter instead of
     * reading this key.
     */
    internal fun toJson(): JSONObject = JSONObject().apply {
        put("placements", JSONArray().apply {
            placements.forEach { placement -> put(placement.toJson()) }
        })
        put("request_id", requestId)
        put("response_id", responseId)
    }
}
