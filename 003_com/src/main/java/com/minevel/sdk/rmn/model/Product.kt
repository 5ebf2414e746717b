package com.minevel.sdk.rmn.model

import org.json.JSONObject

/**
 * Product information.
 */
data class Product(
    /**
     * The product identification.
     */
    val productId: String? = "",
    /**
     * The product name.
     */
    val name: String? = "",
    /**
     * The product brand.
     */
    val brand: String? = "",
    /**
     * The product category.
     */
    val category: String? = "",
    /**
     * The product categories, ordered hierarchically from the parent category down.
     * Joined into the format "Parent Category > Subcategory 1 > Subcategory 2 > Subcategory 3".
     * Only the first 4 levels are included in the event info.
     */
    val productCategories: List<String>? = emptyList(),
    /**
     * The float of product price.
     */
    val price: Float = 0f,
    /**
     * The float of product sales price.
     */
    val salePrice: Float = 0f,
    /**
     * The product currency.
     */
    val currency: String? = "",
    /**
     * The url of the product detail page.
     */
    val productLink: String? = "",
    /**
     * The url of the product image.
     */
    val productImage: String? = "",
) {
    companion object {
        const val PRODUCT_CATEGORIES_SEPARATOR = ">"
        const val MAX_PRODUCT_CATEGORIES_SIZE = 4
    }

    @JvmSynthetic
    internal fun toEventInfo(): JSONObject {
        // These six keys are written on every call, whatever their values.
        val jsonObject = JSONObject()
            .put("product_id", productId)
            .put("category", category)
            .put("product_name", name)
            .put("product_price", price)
            .put("product_sale_price", salePrice)
            .put("product_brand", brand)

        // Link and image keys are added only when non-empty, so the output can lack them.
        if (productLink.isNullOrEmpty().not()) jsonObject.put("product_link", productLink)
        if (productImage.isNullOrEmpty().not()) jsonObject.put("product_image", productImage)

        productCategories?.let {
            // Only the first four levels get keys: six categories give product_category_1 to
            // product_category_4, while two give only _1 and _2.
            val  maxSize = minOf(it.size, MAX_PRODUCT_CATEGORIES_SIZE)
            repeat(maxSize) { i ->
                val category = it[i]
                jsonObject.put("product_category_${i + 1}", category)
            }
        }

        return jsonObject
    }

    @JvmSynthetic
    internal fun getProductCategoriesString(): String? {
        // Unlike toEventInfo, every level is joined: ["A", "B", "C"] gives "A > B > C". A null
        // list returns null and an empty list returns "".
        return productCategories?.joinToString(" $PRODUCT_CATEGORIES_SEPARATOR ")
    }
}
