/*
 * Builds a Cart from a JSON object using the keys items, coupon_codes, item_count, price and
 * currency. Missing strings become empty. A missing "coupon_codes" gives null, and a missing or
 * non-numeric price gives null.
 */
package com.minevel.internal.aideal.model

import org.json.JSONObject

internal class Cart private constructor(
    val id: String,
    val name: String,
    val couponCodes: ArrayList<String>?,
    val totalQuantity: Int?,
    val totalPrice: Double?,
    val items: ArrayList<CartItem>,
    val currency: String,
) {

    companion object {
        fun fromJson(jsonObject: JSONObject): Cart {
            val itemsArray = jsonObject.optJSONArray("items")
            val items = arrayListOf<CartItem>()
            itemsArray?.apply {
                for (i in 0 until length()) {
                    // getJSONObject throws if an element is not an object. The exception is not
                    // caught here and reaches the caller.
                    items.add(CartItem.fromJson(getJSONObject(i)))
                }
            }
            return Cart(
                id = jsonObject.optString("id"),
                name = jsonObject.optString("name"),
                couponCodes = jsonObject.optJSONArray("coupon_codes")?.let {
                    ArrayList<String>().apply {
                        for (i in 0 until it.length()) {
                            add(it.getString(i))
                        }
                    }
                },
                totalQuantity = jsonObject.optInt("item_count"),
                totalPrice = runCatching { jsonObject.getDouble("price") }.getOrNull(),
                currency = jsonObject.optString("currency"),
                items = items,
            )
        }
    }

}
