/*
 * Carries a scenario's tag list with the same metadata fields as ProductsResponse, but no paging
 * fields.
 */
package com.minevel.aiqua.api.model

data class TagsResponse(
    val items: List<Tag> = listOf(),
    val message: String = "",
    val scenarioId: String = "",
    val modelId: String = "",
    val recId: String = "",
    val expType: String = "normal"
)
