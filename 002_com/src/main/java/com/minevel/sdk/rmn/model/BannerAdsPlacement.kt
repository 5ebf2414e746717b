/*
 * Groups the banner ads parsed for one placement id and converts the group to and from JSON,
 * handing each element to BannerAd.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

data class BannerAdsPlacement(
    val placementId: Int = 0,
    val ads: List<BannerAd> = emptyList()
) {

    internal fun toJson(): JSONObject {
        val listJson = JSONArray()
        ads.forEach {
            listJson.put(it.toJson())
        }

        return JSONObject()
            .put("placement_id", placementId)
            .put("ads", listJson)
    }

    companion object {
        internal fun fromJson(json: JSONObject?): BannerAdsPlacement? {
            if (json != null) {
                val adsJsonArray = json.optJSONArray("ads")
                val ads = if (adsJsonArray != null) {
                    mutableListOf<BannerAd>().apply {
                        // Entries that are not objects, or whose BannerAd parse fails, give null
                        // and are skipped, so an array of three with one lacking creative_id
                        // yields two ads.
                        for (i in 0 until adsJsonArray.length()) {
                            BannerAd.fromJson(adsJsonArray.optJSONObject(i))?.let {
                                add(it)
                            }
                        }
                    }
                } else {
                    // A missing ads key gives a placement with no ads rather than a null
                    // placement.
                    emptyList()
                }
                return BannerAdsPlacement(
                    placementId = json.optInt("placement_id"),
                    ads = ads
                )
            }
            return null
        }
    }
}
