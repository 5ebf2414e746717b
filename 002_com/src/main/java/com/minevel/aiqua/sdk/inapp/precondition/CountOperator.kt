/*
 * Comparison that PreconditionChecker applies between a counted number of logged events and a
 * required count; parse maps an exact symbol such as ">=" to its constant, or throws
 * PreconditionException.
 */
package com.minevel.aiqua.sdk.inapp.precondition

internal enum class CountOperator(val symbol: String) {
    EQUAL("="),
    NOT_EQUAL("!="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<=");

    companion object CountOperatorParser {
        fun parse(raw: String): CountOperator {
            return CountOperator.values().firstOrNull{ it.symbol == raw }
                    ?: throw PreconditionException("Illegal count operator: $raw")
        }
    }
}
