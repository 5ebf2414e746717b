/*
 * Builds a sale record either from a Product through fromProduct or from a web-SDK JSON object,
 * and writes it out in two event shapes. toVendorEventInfo gives flat product_id, quantity and
 * unit_price keys. toEventInfo nests price with currency and adds category. Both leave out brand
 * and advertiser_id when they are null or empty.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONObject

/**
 * Sales are created only through the companion factories, which fill the mutable fields.
 */
class Sale private constructor() {
    var productId: String? = ""
    var brand: String? = ""
    var advertiserId: String? = ""
    var category: String? = ""
    var currency: String? = ""
    var quantity = 0
    var unitPrice = 0f

    internal fun toVendorEventInfo(): JSONObject {
        return JSONObject().apply {
            put("product_id", productId)
            put("quantity", quantity)
            put("unit_price", unitPrice)

            // Optional keys are skipped rather than written empty, so a brand of "" produces no
            // "brand" key.
            if (!brand.isNullOrEmpty()) {
                put("brand", brand)
            }

            if (!advertiserId.isNullOrEmpty()) {
                put("advertiser_id", advertiserId)
            }
        }
    }

    internal fun toEventInfo(): JSONObject {
        return JSONObject().apply {
            put("id", productId)
            put("quantity", quantity)
            // Price becomes a nested object: unitPrice 9.5 with currency "EUR" gives
            // {"value":9.5,"currency":"EUR"}, and an empty currency leaves only "value".
            put("price", JSONObject().apply {
                put("value", unitPrice)
                if (!currency.isNullOrEmpty()) {
                    put("currency", currency)
                }
            })

            if (!category.isNullOrEmpty()) {
                put("category", category)
            }

            if (!brand.isNullOrEmpty()) {
                put("brand", brand)
            }

            if (!advertiserId.isNullOrEmpty()) {
                put("advertiser_id", advertiserId)
            }
        }
    }

    companion object {
        @JvmStatic
        fun fromProduct(product: Product, quantity: Int, unitPrice: Float): Sale {
            val sale = Sale()
            sale.productId = product.productId
            sale.brand = product.brand
            sale.category = product.getProductCategoriesString()
            sale.quantity = quantity
            sale.unitPrice = unitPrice
            sale.currency = product.currency
            return sale
        }

        @JvmStatic
        fun fromProduct(product: Product, advertiserId: String?, quantity: Int, unitPrice: Float): Sale {
            val sale = Sale()
            sale.productId = product.productId
            sale.brand = product.brand
            sale.advertiserId = advertiserId
            sale.category = product.getProductCategoriesString()
            sale.quantity = quantity
            sale.unitPrice = unitPrice
            sale.currency = product.currency
            return sale
        }

        @JvmStatic
        internal fun fromWebSdkJson(jsonObject: JSONObject): Sale {
            val sale = Sale()
            sale.productId = jsonObject.optString("product_id", "")
            sale.brand = jsonObject.optString("brand", "")
            sale.advertiserId = jsonObject.optString("advertiser_id", "")
            sale.category = jsonObject.optString("category", "")
            sale.currency = jsonObject.optString("currency", "")
            sale.quantity = jsonObject.optInt("quantity", 0)
            // unit_price is read as a double and narrowed to Float, which can lose precision.
            sale.unitPrice = jsonObject.optDouble("unit_price", 0.0).toFloat()
            return sale
        }
    }
}
