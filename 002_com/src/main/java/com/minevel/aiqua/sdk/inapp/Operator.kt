/*
 * Maps condition symbols to enum constants. fromSymbol matches exactly and case-sensitively, and
 * it returns null for unknown text after logging it. ConditionEvaluator then treats that condition
 * as unmet.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.common.MinevelLogger.Loggers

enum class Operator(val symbol: String) {
    EQUALS("equals"),
    EQUAL_SIGN("="),
    NOT_EQUAL("!="),
    CONTAINS("contains"),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUALS(">="),
    LESSER_THAN("<"),
    LESSER_THAN_OR_EQUALS("<="),
    EXISTS("exists");

    companion object {
        fun fromSymbol(raw: String): Operator? {
            val op = values().find { it.symbol == raw }
            if (op == null) {
                Loggers.d("Unsupported operator ($raw)")
            }
            return op
        }
    }
}
