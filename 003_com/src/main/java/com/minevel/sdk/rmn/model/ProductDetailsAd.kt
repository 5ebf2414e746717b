package com.minevel.sdk.rmn.model

import org.json.JSONObject

/**
 * RMN Product details ad model
 *
 * Contains all product attributes available that can be used for the
 * product details view of RMN.
 *
 * @property brand - the product brand of the ad product item.
 * @property categoryL1 - the first level of category of the ad product item.
 * @property categoryL2 - the second level of category of the ad product item.
 * @property categoryL3 - the third level of category of the ad product item.
 * @property imageLink - the image url of the ad product item.
 * @property link - the link of the ad product item.
 * @property price - the price of the ad product item.
 * @property salePrice - the sale price of the ad product item.
 * @property title - the product title of the ad product item.
 */
class ProductDetailsAd(
    advertiserId: String? = "", campaignId: Int = 0, adId: String? = "", productId: String? = "",
    position: Int = 0, val brand: String? = "", val categoryL1: String? = "",
    val categoryL2: String? = "", val categoryL3: String? = "", val imageLink: String? = "",
    val link: String? = "", val price: String? = "", val salePrice: String? = "", val title: String? = ""
) : ProductAd(advertiserId, campaignId, adId, productId, position) {
    /**
     * Key names here are the same ones fromJson reads, so the two must change together. A null
     * field is left out, since org.json removes a key put with null.
     */
    override fun toJson(): JSONObject = JSONObject()
        .put("advertiser_id", advertiserId)
        .put("campaign_id", campaignId)
        .put("ad_id", adId)
        .put("product_id", productId)
        .put("position", position)
        .put("brand", brand)
        .put("category_l1", categoryL1)
        .put("category_l2", categoryL2)
        .put("category_l3", categoryL3)
        .put("image_link", imageLink)
        .put("link", link)
        .put("price", price)
        .put("sale_price", salePrice)
        .put("title", title)

    /**
     * Equality goes through the serialised JSON, so two ads match only when every field written by
     * toJson matches. A null field and a missing one compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return toString() == other.toString()
    }

    /**
     * Built from the same string as equals, so equal ads get equal hash codes.
     */
    override fun hashCode(): Int = toString().hashCode()

    override fun toString(): String = toJson().toString()

    companion object {
        // Returns null for null input. Missing keys become "" or 0, not null.
        internal fun fromJson(json: JSONObject?) =
            json?.let {
                ProductDetailsAd(
                    it.optString("advertiser_id"),
                    it.optInt("campaign_id"),
                    it.optString("ad_id"),
                    it.optString("product_id"),
                    it.optInt("position"),
                    it.optString("brand"),
                    it.optString("category_l1"),
                    it.optString("category_l2"),
                    it.optString("category_l3"),
                    it.optString("image_link"),
                    it.optString("link"),
                    it.optString("price"),
                    it.optString("sale_price"),
                    it.optString("title")
                )
            }
    }
}
