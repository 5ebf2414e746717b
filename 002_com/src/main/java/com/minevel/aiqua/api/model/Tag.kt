package com.minevel.aiqua.api.model

/**
 * Product Tag
 *
 * @property id　タグID
 * @property tagName　タグ名称
 * @property alg タグの種類
 * @property rawJson rawJson
 */
data class Tag(
    val id: String = "",
    val tagName: String = "",
    val alg: String = "",
    val rawJson: String = ""
)
