/*
 * Parses the raw operator text that joins preconditions into AND or OR.
 */
package com.minevel.aiqua.sdk.inapp.precondition

/**
 * Indicates the operator between preconditions.
 */
internal enum class PreconditionOperator(val raw: String) {
    AND("AND"),
    OR("OR");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "and" or any unknown text throws
         * IllegalSchemaException.
         */
        fun from(raw: String) = values().find { it.raw == raw } ?: throw IllegalSchemaException("Illegal operator: $raw")
    }
}
