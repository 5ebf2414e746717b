/*
 * Parses and serializes a search products response made of ProductDetailsAdsPlacement entries,
 * with the request id supplied by the caller.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONArray
import org.json.JSONObject

data class PostSearchProductsResponse (
    val placements: List<ProductDetailsAdsPlacement> = emptyList(),
    val requestId: String? = ""
) {

    internal fun toJson(): JSONObject {
        val listJson = JSONArray()
        placements.forEach {
            listJson.put(it.toJson())
        }

        // Only placements are written, and requestId is not serialized, so it cannot come back
        // from this JSON.
        return JSONObject()
            .put("placements", listJson)
    }

    companion object {
        internal fun fromJson(json: JSONObject?, requestId: String?): PostSearchProductsResponse? {
            if (json != null) {
                val placementsJsonArray = json.optJSONArray("placements") ?: JSONArray()
                val placements = mutableListOf<ProductDetailsAdsPlacement>().apply {
                    for (i in 0 until placementsJsonArray.length()) {
                        // Only null parse results are skipped here, and there is no check for
                        // empty placements as in the banner and product responses.
                        ProductDetailsAdsPlacement.fromJson(placementsJsonArray.optJSONObject(i))?.let {
                            add(it)
                        }
                    }
                }

                return PostSearchProductsResponse(
                    placements = placements,
                    requestId = requestId
                )
            }
            return null
        }
    }
}
