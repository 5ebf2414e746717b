/*
 * Holds one page of recommended products together with scenario metadata.
 */
package com.minevel.aiqua.api.model

import com.minevel.common.json.JsonName

class ProductsResponse(
        val items: List<Product> = listOf(),
        val message: String = "",
        val scenarioId: String = "",
        val modelId: String = "",
        val recId: String = "",
        val expType: String = "normal",
        @JsonName(name = "total_items")
        val totalItem: Int = 0,
        @JsonName(name = "per_page")
        val perPage: Int = 0,
        @JsonName(name = "page_num")
        val pageNum: Int = 0
) {
    /**
     * It is not a constructor parameter, so it starts false until assigned.
     */
    var hasNextPage: Boolean = false
}
