/*
 * Models one line item of a conversion and converts it to and from JSON. It is built either by its
 * Builder or by parsing in from, and Conversion serializes and parses its items list through these
 * methods.
 */
package com.minevel.internal.aideal.model

import org.json.JSONObject

internal class ConversionItem private constructor(
    val id: String? = null,
    val name: String? = null,
    val url: String? = null,
    val price: Double? = null,
    val quantity: Int? = null
) {
    /**
     *  from Builder with non-optional properties
     */
    internal data class Builder(private val id: String) {
        private var name: String? = null
        private var url: String? = null
        private var price: Double? = null
        private var quantity: Int? = null

        fun name(name: String?) = apply { this.name = name }
        fun url(url: String?) = apply { this.url = url }
        fun price(price: Double?) = apply { this.price = price }
        fun quantity(quantity: Int?) = apply { this.quantity = quantity }
        /**
         * The Builder requires a non-null id, while from can store an empty id when the key is
         * missing.
         */
        fun build() = ConversionItem(
            id,
            name,
            url,
            price,
            quantity
        )
    }

    /**
     *  convert to json format data
     *
     *  @return json format data
     */
    fun toJsonObject(): JSONObject {
        val json = JSONObject()
        // Null fields are dropped by put; quantity is written under the key count, which from
        // reads back.
        json.put("id", id)
        json.put("name", name)
        json.put("url", url)
        json.put("price", price)
        json.put("count", quantity)
        return json
    }

    internal companion object {
        /**
         * convert to ConversionItem object
         * @param jsonObject json format data to convert
         *
         * @return a ConversionItem object
         */
        fun from(jsonObject: JSONObject): ConversionItem {
            // Missing string keys become "", and a missing count becomes 0.
            val id = jsonObject.optString("id")
            val name = jsonObject.optString("name")
            val url = jsonObject.optString("url")
            // A missing or non-numeric price becomes null instead of throwing.
            val price = kotlin.runCatching {
                jsonObject.getDouble("price")
            }.getOrNull()
            val quantity = jsonObject.optInt("count")
            return ConversionItem(
                id,
                name,
                url,
                price,
                quantity
            )
        }
    }
}
