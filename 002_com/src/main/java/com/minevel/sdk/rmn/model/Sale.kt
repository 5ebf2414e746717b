/*
 * Describes one sold line item and renders it as JSON in two event formats. Instances come only
 * from the static factories: two copy fields from a Product plus a caller-supplied quantity and
 * price, and one reads a snake_case JSON object. toVendorEventInfo produces a flat object, while
 * toEventInfo nests the value and currency under "price" and uses "id" for the product.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONObject

/**
 * The private constructor forces creation through the factories, which set the fields after
 * construction.
 */
class Sale private constructor() {
    var productId: String? = ""
    var brand: String? = ""
    var advertiserId: String? = ""
    var category: String? = ""
    var currency: String? = ""
    var quantity = 0
    var unitPrice = 0F

    companion object {
        @JvmStatic
        fun fromProduct(product: Product, quantity: Int, unitPrice: Float): Sale {
            return Sale().also {
                it.productId = product.productId
                it.brand = product.brand
                it.category = product.productCategoriesString
                it.quantity = quantity
                it.unitPrice = unitPrice
                it.currency = product.currency
            }
        }

        /**
         * Works like the shorter overload but also records advertiserId; the shorter one leaves it
         * as an empty string.
         */
        @JvmStatic
        fun fromProduct(product: Product, advertiserId: String?, quantity: Int, unitPrice: Float): Sale {
            return Sale().also {
                it.productId = product.productId
                it.brand = product.brand
                it.advertiserId = advertiserId
                it.category = product.productCategoriesString
                it.quantity = quantity
                it.unitPrice = unitPrice
                it.currency = product.currency
            }
        }

        @JvmStatic
        internal fun fromWebSdkJson(jsonObject: JSONObject): Sale {
            return Sale().also {
                it.productId = jsonObject.optString("product_id", "")
                it.brand = jsonObject.optString("brand", "")
                it.advertiserId = jsonObject.optString("advertiser_id", "")
                it.category = jsonObject.optString("category", "")
                it.currency = jsonObject.optString("currency", "")
                it.quantity = jsonObject.optInt("quantity", 0)
                // A missing unit_price falls back to 0.0, and the Double is then narrowed to
                // Float, which can lose precision.
                it.unitPrice = jsonObject.optDouble("unit_price", 0.0).toFloat()
            }
        }
    }

    internal fun toVendorEventInfo(): JSONObject {
        val obj = JSONObject()
            .put("product_id", productId)
            .put("quantity", quantity)
            .put("unit_price", unitPrice)
        // Brand and advertiser id are written only when non-empty, while product id, quantity and
        // unit price are always put.
        if (!brand.isNullOrEmpty()) obj.put("brand", brand)
        if (!advertiserId.isNullOrEmpty()) obj.put("advertiser_id", advertiserId)
        return obj
    }

    internal fun toEventInfo(): JSONObject {
        val obj = JSONObject().put("id", productId).put("quantity", quantity)
        // Currency is optional inside the nested price object, for example {"value":9.5} when
        // currency is empty.
        val price = JSONObject().put("value", unitPrice)
        if (!currency.isNullOrEmpty()) price.put("currency", currency)
        obj.put("price", price)
        if (!category.isNullOrEmpty()) obj.put("category", category)
        if (!brand.isNullOrEmpty()) obj.put("brand", brand)
        if (!advertiserId.isNullOrEmpty()) obj.put("advertiser_id", advertiserId)
        return obj
    }
}
