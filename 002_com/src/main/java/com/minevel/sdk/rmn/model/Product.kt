package com.minevel.sdk.rmn.model

import kotlin.math.min
import org.json.JSONObject

/**
 * Defines product information
 */
data class Product(
    /**
     * product's ID
     */
    val productId: String? = "",
    /**
     * product's name
     */
    val name: String? = "",
    /**
     * product's brand
     */
    val brand: String? = "",
    /**
     * product's category
     */
    val category: String? = "",

    /**
     * [Optional] product's category string array up to 4 categories.
     * For example, ["category1", "category2", "category3", "category4"]
     */
    val productCategories: List<String>? = emptyList(),
    /**
     * product's price
     */
    val price: Float = 0f,
    /**
     * product's sale price
     */
    val salePrice: Float = 0f,
    /**
     * product currency
     */
    val currency: String? = "",
    /**
     * product's URL to redirect to the product page
     */
    val productLink: String? = "",
    /**
     * product's image URI
     */
    val productImage: String? = ""
) {

    /**
     * Builds the event payload. In org.json, putting a null value removes the key, so null id,
     * name, category or brand fields are left out rather than written as null.
     */
    internal fun toEventInfo(): JSONObject {
        val product: JSONObject =
            JSONObject().put(
                "product_id",
                productId
            ).put("category", category)
                .put("product_name", name).put("product_price", price)
                .put("product_sale_price", salePrice)
                .put("product_brand", brand)
        // Link and image are written only when non-empty, unlike the fields above, which are
        // written even when they hold "".
        if (productLink.isNullOrEmpty().not()) {
            product.put("product_link", productLink)
        }
        if (productImage.isNullOrEmpty().not()) {
            product.put("product_image", productImage)
        }

        // At most MAX_PRODUCT_CATEGORIES_SIZE entries are sent, under 1-based keys. For example,
        // ["a","b","c","d","e"] gives product_category_1 to product_category_4, and "e" is
        // dropped.
        productCategories?.let { productCategories ->
            val maxIndex = min(productCategories.size, MAX_PRODUCT_CATEGORIES_SIZE)
            for (index in 0 until (maxIndex)) {
                product.put("product_category_" + (index + 1), productCategories[index])
            }
        }
        return product
    }

    /**
     * Not capped at MAX_PRODUCT_CATEGORIES_SIZE. ["a","b"] gives "a > b", an empty list gives "",
     * and a null list gives null.
     */
    internal fun getProductCategoriesString(): String? = productCategories?.joinToString(
        separator = " > ",
        prefix = "", postfix = "",
    )

    companion object{
        const val MAX_PRODUCT_CATEGORIES_SIZE = 4
        const val PRODUCT_CATEGORIES_SEPARATOR = ">"
    }
}
