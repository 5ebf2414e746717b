/*
 * Maps one banner ad between the ads service's JSON and a ProductAd subclass carrying a creative
 * id, image URL and Redirect. fromJson parses a single ad object and toJson writes it back.
 * Product id is never written, because parsing rebuilds it from creative_id: for example,
 * creative_id 42 gives productId "42".
 */
package com.minevel.sdk.rmn.model

import com.minevel.common.MinevelLogger
import org.json.JSONObject

class BannerAd(
    advertiserId: String? = "",
    campaignId: Int = 0,
    adId: String? = "",
    productId: String? = "",
    position: Int = 0,
    misc: String? = "",
    val creativeId: Int = 0,
    val imageUrl: String? = "",
    val redirect: Redirect? = null
) : ProductAd(advertiserId, campaignId, adId, productId, position, misc) {

    /**
     * org.json omits a key when put is given null, so a null redirect or a null string field is
     * left out rather than written as null.
     */
    internal override fun toJson(): JSONObject {
        return JSONObject()
            .put("advertiser_id", advertiserId)
            .put("campaign_id", campaignId)
            .put("ad_id", adId)
            .put("creative_id", creativeId)
            .put("img_url", imageUrl)
            .put("redirect", redirect?.toJson())
            .put("position", position)
            .put("misc", misc)
    }

    companion object {
        internal fun fromJson(json: JSONObject?): BannerAd? {
            if (json != null) {
                return try {
                    // Only creative_id is required: getInt throws when it is missing or not
                    // numeric, and the catch turns that into a null ad, while the other keys fall
                    // back to empty strings or 0.
                    val creativeId = json.getInt("creative_id")
                    BannerAd(
                        advertiserId = json.optString("advertiser_id"),
                        campaignId = json.optInt("campaign_id", 0),
                        adId = json.optString("ad_id"),
                        // banner ads carry the creative id as their product id
                        productId = creativeId.toString(),
                        creativeId = creativeId,
                        imageUrl = json.optString("img_url"),
                        redirect = Redirect.fromJson(json.optJSONObject("redirect")),
                        position = json.optInt("position"),
                        misc = json.optString("misc")
                    )
                } catch (th: Throwable) {
                    MinevelLogger.d(th, "parse BannerAd failed: %s", json)
                    null
                }
            }
            return null
        }
    }
}
