/*
 * Models a conversion with a required id and optional name, coupon codes, totals, line items and
 * currency. It converts to and from JSON. Objects are made either by the Builder, which takes the
 * id first, or by from, which parses a JSONObject. toJsonObject writes the same keys that from
 * reads, and hands each line item to ConversionItem, so the output can be parsed back.
 */
package com.minevel.internal.aideal.model

import org.json.JSONArray
import org.json.JSONObject

internal class Conversion private constructor(
    val id: String,
    val name: String? = null,
    val couponCodes: ArrayList<String>? = null,
    val totalQuantity: Int? = null,
    val totalPrice: Double? = null,
    val items: ArrayList<ConversionItem>? = null,
    val currency: String? = null
) {
    /**
     *  from Builder with non-optional properties
     */
    internal data class Builder(private val id: String) {
        private var name: String? = null
        private var couponCodes: ArrayList<String>? = null
        private var totalQuantity: Int? = null
        private var totalPrice: Double? = null
        private var items: ArrayList<ConversionItem>? = null
        private var currency: String? = null

        fun name(name: String?) = apply { this.name = name }
        fun couponCodes(codes: ArrayList<String>?) = apply { this.couponCodes = codes }
        fun totalQuantity(quantity: Int?) = apply { this.totalQuantity = quantity }
        fun totalPrice(price: Double?) = apply { this.totalPrice = price }
        fun items(items: ArrayList<ConversionItem>?) = apply { this.items = items }
        /**
         * Stores the enum's lowercase text, so Currency.JPY becomes "jpy" and only listed
         * currencies can be set through the Builder.
         */
        fun currency(currency: Currency) = apply { this.currency = currency.toString() }

        fun build() = Conversion(
            id,
            name,
            couponCodes,
            totalQuantity,
            totalPrice,
            items,
            currency
        )
    }

    /**
     *  convert to json data string
     *
     *  @return json format data
     */
    fun toJsonString(): String {
        return toJsonObject().toString()
    }

    /**
     *  convert to json format data
     *
     *  @return json format data
     */
    fun toJsonObject() = JSONObject().also {
        it.put("id", id)
        // JSONObject.put with a null value removes the key, so a null name, quantity, price or
        // currency is left out of the output instead of being written as null.
        it.put("name", name)
        // A null list gives an empty JSON array, so coupon_codes and items are always present in
        // the output.
        it.put("coupon_codes", JSONArray(couponCodes))
        it.put("item_count", totalQuantity)
        it.put("price", totalPrice)
        it.put("items", JSONArray(items?.map { c -> c.toJsonObject() }))
        it.put("currency", currency)
    }

    internal companion object {
        /**
         * convert to Conversion object
         * @param jsonObject json format data to convert
         *
         * @return a Conversion object
         */
        fun from(jsonObject: JSONObject): Conversion {
            // Absent items give an empty list, never null; getJSONObject throws if an element is
            // not an object.
            val itemsJsonArray = jsonObject.optJSONArray("items")
            val itemsArr = ArrayList<ConversionItem>()
            if (itemsJsonArray != null) {
                for (i in 0 until itemsJsonArray.length()) {
                    val jsonObj = itemsJsonArray.getJSONObject(i)
                    itemsArr.add(
                        ConversionItem.from(jsonObj)
                    )
                }
            }
            val id = jsonObject.optString("id")
            // optString returns an empty string for a missing key, so name and currency come back
            // as "" rather than null.
            val name = jsonObject.optString("name")
            val couponCodes = jsonObject.optJSONArray("coupon_codes")
                ?.let { array ->
                    (0 until array.length()).mapTo(ArrayList()) {
                        array.getString(it)
                    }
                }
            // A missing or non-numeric item_count becomes 0.
            val totalQuantity = jsonObject.optInt("item_count")
            // getDouble throws on a missing or non-numeric price, and runCatching turns that into
            // null, so "price":"abc" gives a null totalPrice.
            val totalPrice = kotlin.runCatching {
                jsonObject.getDouble("price")
            }.getOrNull()
            val currency = jsonObject.optString("currency")
            return Conversion(
                id,
                name,
                couponCodes,
                totalQuantity,
                totalPrice,
                itemsArr,
                currency
            )
        }
    }
}
