/*
 * Carries one page of recommended products with paging counters; JsonName maps the snake_case keys
 * total_items, per_page and page_num onto these properties.
 */
package com.minevel.aiqua.api.model

import com.minevel.common.json.JsonName

class ProductsResponse(
    val items: List<Product> = emptyList(),
    val message: String = "",
    val scenarioId: String = "",
    val modelId: String = "",
    val recId: String = "",

    val expType: String = NORMAL,
    @JsonName(name = "total_items") val totalItem: Int = 0,
    @JsonName(name = "per_page") val perPage: Int = 0,
    @JsonName(name = "page_num") val pageNum: Int = 0
) {
    /**
     * Declared outside the constructor, so it starts false and must be set after construction.
     */
    var hasNextPage: Boolean = false
}
