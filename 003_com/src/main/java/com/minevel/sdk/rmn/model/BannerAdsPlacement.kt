/*
 * Groups the banner ads returned for one placement id and converts the group to and from JSON,
 * handing each ad to BannerAd.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

data class BannerAdsPlacement(
    val placementId: Int = 0,
    val ads: List<BannerAd> = listOf()
) {
    companion object {
        /**
         * A missing placement_id becomes 0.
         */
        internal fun fromJson(json: JSONObject?): BannerAdsPlacement? = if (json == null) {
            null
        } else {
            BannerAdsPlacement(
                placementId = json.optInt("placement_id"),
                ads = json.optJSONArray("ads")?.let { array ->
                    mutableListOf<BannerAd>().apply {
                        for (i in 0 until array.length()) {
                            BannerAd.fromJson(array.optJSONObject(i))?.let { ad ->
                                add(ad)
                            }
                        }
                    }
                } ?: listOf()
            )
        }
    }

    internal fun toJson(): JSONObject = JSONObject().put("placement_id", placementId)
        .put("ads", JSONArray().apply {
            ads.forEach { ad -> put(ad.toJson()) }
        })
}
