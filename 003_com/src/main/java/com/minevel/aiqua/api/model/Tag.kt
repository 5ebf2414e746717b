/*
 * Defines a recommendation tag and the module-internal expType values; both response types default
 * expType to NORMAL.
 */
package com.minevel.aiqua.api.model

internal const val NORMAL = "normal"
internal const val CONTROL = "control"
internal const val BLANK = "blank"

data class Tag(
    val id: String = "",
    val tagName: String = "",
    val alg: String = "",
    val rawJson: String = "" // json object
)
