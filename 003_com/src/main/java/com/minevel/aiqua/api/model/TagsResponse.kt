/*
 * Carries the tags for one scenario; unlike ProductsResponse, it has no paging fields.
 */
package com.minevel.aiqua.api.model

data class TagsResponse(
    val items: List<Tag> = emptyList(),
    val message: String = "",
    val scenarioId: String = "",
    val modelId: String = "",
    val recId: String = "",
    val expType: String = NORMAL
)
