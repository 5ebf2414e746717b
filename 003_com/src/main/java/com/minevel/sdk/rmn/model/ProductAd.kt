/*
 * Holds one advertised product's ad fields and maps them to and from org.json using snake_case
 * keys. Equality and hashing go through toString, which is the serialized JSON, so two ads are
 * equal when they share a class and produce the same JSON text. Because toJson is open, a subclass
 * override also changes what counts as equal.
 */
package com.minevel.sdk.rmn.model

import com.minevel.common.MinevelLogger
import org.json.JSONObject

/**
 * Product ad information
 */
open class ProductAd(
    /**
     * Advertiser ID for the ad.
     */
    val advertiserId: String? = "",
    /**
     * Campaign ID for the ad.
     */
    val campaignId: Int = 0,
    /**
     * Ad ID of this ad.
     */
    val adId: String? = "",
    /**
     * Product ID of this ad.
     */
    val productId: String? = "",
    /**
     * Order  of this ad in the placement.
     */
    val position: Int = 0,
    /**
     * Any miscellaneous business data in string type.
     */
    val misc: String? = ""
) {
    companion object {
        @JvmSynthetic
        internal fun fromJson(json: JSONObject?): ProductAd? {
            json ?: return null
            return try {
                // getString throws when "product_id" is missing, so such an ad becomes null
                // through the catch below, while the other fields fall back to "" or 0 through the
                // opt calls.
                val productId = json.getString("product_id")
                val advertiserId = json.optString("advertiser_id")
                val campaignId = json.optInt("campaign_id")
                val adId = json.optString("ad_id")
                val position = json.optInt("position")
                val misc = json.optString("misc")
                ProductAd(advertiserId, campaignId, adId, productId, position, misc)
            } catch (e: Throwable) {
                MinevelLogger.d(e, "parse ProductAd failed: %s", json)
                null
            }
        }
    }

    @JvmSynthetic
    internal open fun toJson(): JSONObject {
        return JSONObject()
            .put("advertiser_id", advertiserId)
            .put("campaign_id", campaignId)
            .put("ad_id", adId)
            .put("position", position)
            .put("product_id", productId)
            .put("misc", misc)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class check runs before the JSON comparison, so a subclass instance never equals a
        // base ProductAd even if both serialize identically.
        if (javaClass != other?.javaClass) return false
        return toString() == other.toString()
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return toJson().toString()
    }
}
