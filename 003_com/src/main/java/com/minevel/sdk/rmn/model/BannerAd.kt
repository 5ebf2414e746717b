/*
 * Models a banner ad as a ProductAd extended with a creative id, image URL and redirect, and
 * converts it to and from org.json objects in snake_case field names. fromJson derives productId
 * from creative_id, and toJson writes creative_id but no product_id. A parsed ad therefore
 * rebuilds its productId only by going through creative_id again.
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
    companion object {
        /**
         * Returns null for a null object, and also when creative_id is absent or not an int. In
         * that case getInt throws, runCatching catches the error, and it is logged at debug level.
         */
        internal fun fromJson(json: JSONObject?): BannerAd? {
            return json?.let {
                kotlin.runCatching {
                    // creative_id is the only required key. Every other field falls back to an opt
                    // default, so a missing campaign_id gives 0 and a missing ad_id gives an empty
                    // string.
                    val creativeId = json.getInt("creative_id")
                    BannerAd(
                        advertiserId = json.optString("advertiser_id"),
                        campaignId = json.optInt("campaign_id", 0),
                        adId = json.optString("ad_id"),
                        productId = creativeId.toString(),
                        position = json.optInt("position"),
                        misc = json.optString("misc"),
                        creativeId = creativeId,
                        imageUrl = json.optString("img_url"),
                        redirect = Redirect.fromJson(json.optJSONObject("redirect"))
                    )
                }.getOrElse {
                    MinevelLogger.Loggers.d(it, "parse BannerAd failed: %s", json)
                    null
                }
            }
        }
    }

    /**
     * A null redirect or a null string field is passed to JSONObject.put as null, which removes
     * that key instead of writing a JSON null.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("advertiser_id", advertiserId)
        .put("campaign_id", campaignId)
        .put("ad_id", adId)
        .put("creative_id", creativeId)
        .put("img_url", imageUrl)
        .put("redirect", redirect?.toJson())
        .put("position", position)
        .put("misc", misc)
}
