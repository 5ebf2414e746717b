/*
 * Maps one ad placement between org.json and this data class. fromJson reads "placement_id" and
 * hands each element of "ads" to ProductAd.fromJson, and toJson reverses this by serializing each
 * ad with its own toJson.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * product ADs placement information.
 */
data class ProductAdsPlacement(
    /**
     * Placement ID of this ads placement.
     */
    val placementId: Int = 0,
    /**
     * The details of ads in this placement.
     */
    val ads: List<ProductAd> = emptyList(),
) {
    companion object {
        internal fun fromJson(json: JSONObject?): ProductAdsPlacement? {
            json ?: return null
            // A missing or non-numeric id becomes 0 instead of failing.
            val placementId = json.optInt("placement_id")
            val adsArray = json.optJSONArray("ads")
            val ads = if (adsArray != null) {
                mutableListOf<ProductAd>().apply {
                    // Ads that are not objects or lack product_id come back null and are dropped,
                    // so an array of three with one bad entry yields two ads.
                    repeat(adsArray.length()) { idx ->
                        ProductAd.fromJson(adsArray.optJSONObject(idx))?.let { ad ->
                            add(ad)
                        }
                    }
                }
            } else {
                emptyList()
            }
            return ProductAdsPlacement(placementId, ads)
        }
    }

    @JvmSynthetic
    internal fun toJson(): JSONObject {
        val adsArray = JSONArray().apply {
            ads.forEach { ad ->
                put(ad.toJson())
            }
        }
        return JSONObject()
            .put("placement_id", placementId)
            .put("ads", adsArray)
    }
}
