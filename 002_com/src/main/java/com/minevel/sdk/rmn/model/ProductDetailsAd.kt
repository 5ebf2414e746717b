/*
 * Extends ProductAd with the product details an ad carries: brand, three category levels, image,
 * link, prices and title. It also maps them to and from JSON. It keeps the base rule of comparing
 * serialized JSON strings, but builds its own JSON, so every detail field takes part in equals and
 * hashCode.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONObject

/**
 * Prices stay as strings exactly as received, and misc is always set to an empty string that this
 * class's toJson never writes.
 */
class ProductDetailsAd constructor(
    advertiserId: String? = "",
    campaignId: Int = 0,
    adId: String? = "",
    productId: String? = "",
    position: Int = 0,
    val brand: String? = "",
    val categoryL1: String? = "",
    val categoryL2: String? = "",
    val categoryL3: String? = "",
    val imageLink: String? = "",
    val link: String? = "",
    val price: String? = "",
    val salePrice: String? = "",
    val title: String? = ""
) : ProductAd(
    advertiserId = advertiserId,
    campaignId = campaignId,
    adId = adId,
    productId = productId,
    position = position,
    misc = ""
) {

    /**
     * Writes the shared keys plus the detail keys, with no misc key unlike the base version. With
     * org.json, a null field removes its key instead of writing a value.
     */
    internal override fun toJson(): JSONObject {
        return JSONObject()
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
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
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
        internal fun fromJson(json: JSONObject?): ProductDetailsAd? {
            if (json == null) {
                return null
            }
            return ProductDetailsAd(
                advertiserId = json.optString("advertiser_id"),
                campaignId = json.optInt("campaign_id"),
                adId = json.optString("ad_id"),
                productId = json.optString("product_id"),
                position = json.optInt("position"),
                brand = json.optString("brand"),
                categoryL1 = json.optString("category_l1"),
                categoryL2 = json.optString("category_l2"),
                categoryL3 = json.optString("category_l3"),
                imageLink = json.optString("image_link"),
                link = json.optString("link"),
                price = json.optString("price"),
                salePrice = json.optString("sale_price"),
                title = json.optString("title")
            )
        }
    }
}
