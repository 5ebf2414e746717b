/*
 * Maps the raw AND/OR text of a schema to an operator; from needs an exact, case-sensitive match
 * and throws otherwise.
 */
package com.minevel.aiqua.sdk.inapp.precondition

enum class PreconditionOperator(val raw: String) {
    AND("AND"),
    OR("OR");

    companion object {
        @Throws(IllegalSchemaException::class)
        fun from(raw: String): PreconditionOperator {
            return PreconditionOperator.values().firstOrNull { it.raw == raw }
                ?: throw IllegalSchemaException("Illegal operator: $raw")
        }
    }
}
