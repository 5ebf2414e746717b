/*
 * Lists the supported comparison operators with their wire strings; from looks one up by exact
 * string, logging and returning null when none matches.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.common.MinevelLogger

enum class ConditionOperator(val raw: String) {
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
        fun from(raw: String) = values().find { it.raw == raw }
            .also { if (it == null) MinevelLogger.d("Unsupported operator (%s)", raw) }
    }
}
