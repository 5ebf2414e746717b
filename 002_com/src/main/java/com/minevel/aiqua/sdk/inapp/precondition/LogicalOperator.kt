/*
 * Maps the exact, case-sensitive strings "AND" and "OR" to constants; parse throws
 * PreconditionException for any other text.
 */
package com.minevel.aiqua.sdk.inapp.precondition

internal enum class LogicalOperator(val symbol: String) {
    AND("AND"),
    OR("OR");

    companion object LogicalOperatorParser {
        fun parse(raw: String): LogicalOperator {
            return LogicalOperator.values().firstOrNull {it.symbol == raw}
                    ?: throw PreconditionException("Illegal operator: $raw")
        }
    }
}
