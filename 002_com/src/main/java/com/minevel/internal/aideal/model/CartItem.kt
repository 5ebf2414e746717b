/*
 * Builds a cart line from JSON. A missing price becomes null, a missing "count" becomes 0, and
 * missing strings become empty.
 */
package com.minevel.internal.aideal.model

import org.json.JSONObject

internal class CartItem private constructor(
    val id: String,
    val name: String,
    val url: String,
    val price: Double?,
    val quantity: Int?,
) {

    companion object {
        fun fromJson(jsonObject: JSONObject): CartItem {
            return CartItem(
                id = jsonObject.optString("id"),
                name = jsonObject.optString("name"),
                url = jsonObject.optString("url"),
                price = runCatching { jsonObject.getDouble("price") }.getOrNull(),
                quantity = jsonObject.optInt("count"),
            )
        }
    }
}
