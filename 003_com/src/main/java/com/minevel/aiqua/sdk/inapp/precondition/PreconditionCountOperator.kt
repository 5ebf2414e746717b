/*
 * Maps comparison symbols such as ">=" to constants. from needs an exact match, so "=>" or " >="
 * throws IllegalSchemaException rather than returning null.
 */
package com.minevel.aiqua.sdk.inapp.precondition

enum class PreconditionCountOperator(val raw: String) {
    EQUAL("="),
    NOT_EQUAL("!="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<=");

    companion object {
        @Throws(IllegalSchemaException::class)
        fun from(raw: String): PreconditionCountOperator =
            values().firstOrNull { it.raw == raw } ?: throw IllegalSchemaException("Illegal count operator: $raw")
    }
}
