/*
 * Parses and serializes a banner ads response made of BannerAdsPlacement entries plus request and
 * response ids. fromJson walks the placements array, hands each entry to
 * BannerAdsPlacement.fromJson and keeps only placements with at least one ad. toJson writes every
 * placement it holds back out.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

data class PostBannerAdsResponse(
    val placements: List<BannerAdsPlacement> = emptyList(),
    val requestId: String? = "",
    val responseId: String? = ""
) {

    internal fun toJson(): JSONObject {
        val listJson = JSONArray()
        placements.forEach {
            listJson.put(it.toJson())
        }

        return JSONObject()
            .put("placements", listJson)
            .put("request_id", requestId)
            .put("response_id", responseId)
    }

    companion object {
        /**
         * The requestId comes from the caller rather than the JSON, so a request_id written by
         * toJson is ignored when parsing.
         */
        internal fun fromJson(json: JSONObject?, requestId: String?): PostBannerAdsResponse? {
            if (json != null) {
                val placementsJsonArray = json.optJSONArray("placements") ?: JSONArray()
                val placements = mutableListOf<BannerAdsPlacement>().apply {
                    for (i in 0 until placementsJsonArray.length()) {
                        val placementJson = placementsJsonArray.optJSONObject(i)
                        BannerAdsPlacement.fromJson(placementJson)?.let {
                            // Drops a placement whose ads were absent or all failed to parse.
                            if (it.ads.isNotEmpty()) {
                                add(it)
                            }
                        }
                    }
                }

                return PostBannerAdsResponse(
                    placements = placements,
                    requestId = requestId,
                    responseId = json.optString("response_id")
                )
            }
            return null
        }
    }
}
