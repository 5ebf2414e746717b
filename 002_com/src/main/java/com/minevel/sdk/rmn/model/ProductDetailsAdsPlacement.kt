/*
 * Converts a product-details ad placement to and from JSON; the placement is a list of ads, each
 * parsed and serialized through ProductDetailsAd.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

data class ProductDetailsAdsPlacement(
    val ads: List<ProductDetailsAd> = emptyList()
) {
    companion object {
        internal fun fromJson(json: JSONObject?): ProductDetailsAdsPlacement? {
            return json?.run {
                val impressions = optJSONArray("ads") ?: JSONArray()
                val adsArray = mutableListOf<ProductDetailsAd>()
                for (i in 0 until impressions.length()) {
                    val obj = impressions.optJSONObject(i)
                    // Entries that are not objects, or that ProductDetailsAd.fromJson maps to
                    // null, are skipped so that one bad ad does not drop the whole placement.
                    ProductDetailsAd.fromJson(obj)?.let { adsArray.add(it) }
                }
                ProductDetailsAdsPlacement(adsArray)
            }
        }
    }

    internal fun toJson(): JSONObject {
        val obj = JSONObject()
        val arr = JSONArray()
        ads.forEach { arr.put(it.toJson()) }
        obj.put("ads", arr)
        return obj
    }
}
