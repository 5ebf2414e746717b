/*
 * Represents one sponsored product ad and converts it to and from org.json objects. Its JSON
 * string is what toString, equals and hashCode all compare, so two ads are equal exactly when
 * their serialized JSON matches. A subclass that overrides toJson changes all three. fromJson
 * returns null instead of throwing on bad input.
 */
package com.minevel.sdk.rmn.model

import com.minevel.common.MinevelLogger
import org.json.JSONObject

open class ProductAd constructor(
    /**
     * advertiser id of the ad
     */
    public val advertiserId: String? = "",
    /**
     * campaign id of the ad
     */
    public val campaignId: Int = 0,
    /**
     * identifier of the ad
     */
    public val adId: String? = "",
    /**
     * product id of the product ad
     */
    public val productId: String? = "",
    /**
     * position of the ad in the placement
     */
    public val position: Int = 0,
    public val misc: String? = ""
) {

    open internal fun toJson(): JSONObject {
        return JSONObject()
            .put("advertiser_id", advertiserId)
            .put("campaign_id", campaignId)
            .put("ad_id", adId)
            .put("position", position)
            .put("product_id", productId)
            .put("misc", misc)
    }

    /**
     * Only objects of the same runtime class reach the string comparison, so a ProductAd never
     * equals a ProductDetailsAd, even when their shared fields match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        return toString() == other.toString()
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return toJson().toString()
    }

    companion object {
        @Suppress("CyclomaticComplexMethod")
        internal fun fromJson(json: JSONObject?): ProductAd? {
            if (json == null) {
                return null
            }
            return try {
                ProductAd(
                    productId = json.getString("product_id"),
                    advertiserId = json.optString("advertiser_id"),
                    campaignId = json.optInt("campaign_id"),
                    adId = json.optString("ad_id"),
                    position = json.optInt("position"),
                    misc = json.optString("misc")
                )
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "parse ProductAd failed: %s", json)
                null
            }
        }
    }
}
