/*
 * Maps the raw operator strings of in-app conditions to an enum. parse needs an exact,
 * case-sensitive match on rawValue, so input such as "Equals" or " = " is logged and yields null.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.common.MinevelLogger.Loggers

enum class ComparisonOperator(val rawValue: String) {
    EQUALS("equals"),
    EQUAL_SIGN("="),
    NOT_EQUAL("!="),

    CONTAINS("contains"),

    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUALS(">="),
    LESSER_THAN("<"),
    LESSER_THAN_OR_EQUALS("<="),

    EXISTS("exists");

    companion object OperatorParser {
        fun parse(raw: String): ComparisonOperator? {
            val value = values().firstOrNull { it.rawValue == raw }
            if (value == null) {
                Loggers.d("Unsupported operator (%s)", raw)
            }
            return value
        }
    }
}
