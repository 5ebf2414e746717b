/*
 * Maps an ads placement to and from a JSON object whose "ads" array holds each ProductDetailsAd in
 * list order.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

data class ProductDetailsAdsPlacement(val ads: List<ProductDetailsAd> = emptyList()) {

    internal fun toJson(): JSONObject =
        JSONObject().put("ads", JSONArray().apply {
            ads.forEach { put(it.toJson()) }
        })

    companion object {
        internal fun fromJson(json: JSONObject?) = json?.let {
            // A missing "ads" key gives an empty list, and entries that are not objects are
            // dropped.
            val adsArray = it.optJSONArray("ads") ?: JSONArray()
            ProductDetailsAdsPlacement(
                (0 until adsArray.length()).mapNotNull { i -> ProductDetailsAd.fromJson(adsArray.optJSONObject(i)) }
            )
        }
    }
}
