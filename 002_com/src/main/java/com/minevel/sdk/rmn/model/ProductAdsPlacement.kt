/*
 * Groups the product ads of one placement and maps them to and from a JSON object holding
 * placement_id and an ads array.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

data class ProductAdsPlacement(
    /**
     * Placement id
     */
    public val placementId: Int = 0,
    /**
     * A list of product ads
     */
    public val ads: List<ProductAd> = emptyList()
) {

    /**
     * Each ad serializes through its own toJson, so a ProductDetailsAd in the list also writes its
     * detail keys.
     */
    internal fun toJson(): JSONObject {
        return JSONObject()
            .put("placement_id", placementId)
            .put(
                "ads",
                JSONArray().apply { ads.forEach { put(it.toJson()) } }
            )
    }

    companion object {
        internal fun fromJson(json: JSONObject?): ProductAdsPlacement? {
            if (json == null) {
                return null
            }
            // A missing placement_id becomes 0, and a missing ads array gives an empty list rather
            // than null.
            val placementId = json.optInt("placement_id")
            val arrayBanners = json.optJSONArray("ads")
            val ads = if (arrayBanners != null) {
                val ads = mutableListOf<ProductAd>()
                for (i in 0 until arrayBanners.length()) {
                    // Array entries that are not objects, or that lack product_id, come back null
                    // and are dropped, so the list can be shorter than the array. Every entry is
                    // read as a plain ProductAd.
                    val ad = ProductAd.fromJson(arrayBanners.optJSONObject(i))
                    if (ad != null) {
                        ads.add(ad)
                    }
                }
                ads
            } else {
                emptyList<ProductAd>()
            }
            return ProductAdsPlacement(
                placementId = placementId,
                ads = ads
            )
        }
    }
}
