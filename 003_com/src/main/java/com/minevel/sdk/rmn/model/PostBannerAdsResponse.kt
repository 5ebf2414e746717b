/*
 * Holds a banner ad response: its placements plus a request id and a response id, built from a
 * JSON body and serialized back. requestId is not read from the JSON but supplied by the caller of
 * fromJson, while responseId comes from response_id.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

data class PostBannerAdsResponse(
    val placements: List<BannerAdsPlacement> = listOf(),

    val requestId: String? = "",
    val responseId: String? = ""
) {
    companion object {
        /**
         * Returns null only for a null json. A missing placements array is treated as empty,
         * giving an empty list.
         */
        internal fun fromJson(json: JSONObject?, requestId: String?): PostBannerAdsResponse? = if (json == null) {
            null
        } else {
            PostBannerAdsResponse(
                placements = (json.optJSONArray("placements") ?: JSONArray())
                    .let { array ->
                        mutableListOf<BannerAdsPlacement>().apply {
                            for (i in 0 until array.length()) {
                                BannerAdsPlacement.fromJson(array.optJSONObject(i))?.let { placement ->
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
     * fromJson ignores the request_id key written here, so rebuilding from this output needs the
     * request id passed in separately.
     */
    internal fun toJson(): JSONObject = JSONObject().apply {
        put("placements", JSONArray().apply {
            placements.forEach { placement -> put(placement.toJson()) }
        })
        put("request_id", requestId)
        put("response_id", responseId)
    }
}
