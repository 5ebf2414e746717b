/*
 * Maps the comparison symbols used in precondition schemas to count operators and rejects any
 * symbol it does not know.
 */
package com.minevel.aiqua.sdk.inapp.precondition

internal enum class PreconditionCountOperator(val raw: String) {
    EQUAL("="),
    NOT_EQUAL("!="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<=");

    companion object {

        /**
         * The match is on the exact string, so a symbol such as "=>" or " >=" throws
         * IllegalSchemaException.
         */
        fun from(raw: String): PreconditionCountOperator {
            return values().find { it.raw == raw }
                ?: throw IllegalSchemaException("Illegal count operator: $raw")
        }
    }
}
