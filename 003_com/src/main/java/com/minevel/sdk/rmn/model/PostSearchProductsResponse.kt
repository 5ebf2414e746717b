/*
 * Converts a search-products payload between org.json objects and this data class. fromJson reads
 * the "placements" array and keeps each entry that ProductDetailsAdsPlacement.fromJson accepts. It
 * takes requestId from the caller rather than from the JSON, and toJson writes placements back but
 * leaves requestId out.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Response model for Search product
 */
data class PostSearchProductsResponse(
    /**
     * List of Ad placements information.
     */
    val placements: List<ProductDetailsAdsPlacement> = emptyList(),
    /**
     * Identification of a request.
     */
    val requestId: String? = ""
) {
    companion object {
        @JvmSynthetic
        internal fun fromJson(json: JSONObject?, requestId: String?): PostSearchProductsResponse? {
            json ?: return null
            // A missing or non-array "placements" key falls back to an empty array, so the
            // response then has no placements rather than being null.
            val array = json.optJSONArray("placements") ?: JSONArray()
            val placements = mutableListOf<ProductDetailsAdsPlacement>()
            // Entries that are not objects, or that the placement parser returns as null, are
            // skipped, so the list can be shorter than the array.
            repeat(array.length()) { idx ->
                ProductDetailsAdsPlacement.fromJson(array.optJSONObject(idx))?.let {
                    placements.add(it)
                }
            }
            return PostSearchProductsResponse(placements, requestId)
        }
    }

    @JvmSynthetic
    internal fun toJson(): JSONObject {
        val placementsArray = JSONArray().apply {
            placements.forEach { placement ->
                put(placement.toJson())
            }
        }
        return JSONObject().put("placements", placementsArray)
    }
}
