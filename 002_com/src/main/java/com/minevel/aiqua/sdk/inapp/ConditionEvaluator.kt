/*
 * Decides whether an event's JSON parameters satisfy a Condition2. EXISTS checks for a non-null
 * key, and EQUALS and "=" compare text forms case-insensitively. The other operators normalize
 * numbers to Double and pick the numeric or string comparator from the runtime types of both
 * sides. They return false, with a log, on a type mismatch or null.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.common.MinevelLogger.Loggers

import org.json.JSONObject

class ConditionEvaluator {

    /**
     * Int, Long and Double all become Double, so 5 and 5.0 compare equal in compareDoubles.
     */
    private fun normalizeValue(value: Any?): Any? =
        when (value) {
            is Number -> value.toDouble()
            else -> value
        }

    private fun compareStrings(op: Operator, expected: String, actual: String): Boolean =
        when (op) {
            Operator.EQUALS -> expected.equals(actual, ignoreCase = true)
            // Asks whether actual contains expected, so "Shoes" CONTAINS "sho" is true.
            Operator.CONTAINS -> actual.contains(expected, ignoreCase = true)
            else -> {
                Loggers.d("Unsupported operator for String")
                false
            }
        }

    private fun compareDoubles(op: Operator, expected: Double, actual: Double): Boolean =
        when (op) {
            Operator.EQUAL_SIGN -> actual == expected
            Operator.NOT_EQUAL -> actual != expected
            Operator.GREATER_THAN -> actual > expected
            Operator.GREATER_THAN_OR_EQUALS -> actual >= expected
            Operator.LESSER_THAN -> actual < expected
            Operator.LESSER_THAN_OR_EQUALS -> actual <= expected
            else -> {
                Loggers.d("Unsupported operator for Double")
                false
            }
        }

    fun evaluate(condition: Condition2, parameter: JSONObject): Boolean {
        val param = condition.param
        // A condition whose symbol was unknown never matches.
        val op = condition.op ?: return false
        if (op == Operator.EXISTS) {
            // isNull is true for a missing key and for JSON null, so both fail EXISTS.
            return !parameter.isNull(param)
        } else if (op == Operator.EQUAL_SIGN || op == Operator.EQUALS) {
            val expected: Any? = condition.value
            val actual: Any? = parameter.opt(param)
            return if (expected != null && actual != null) {
                // Both sides are compared as text: expected 5 and actual "5" both become "5" and
                // match.
                compareStrings(Operator.EQUALS, expected.toString(), actual.toString())
            } else if (expected == null && actual == null) {
                true
            } else {
                false
            }
        }
        val expected = normalizeValue(condition.value)
        val actual = normalizeValue(parameter.opt(param))
        return when {
            // Example: expected 10, actual 12.5 with ">" is true. Expected "10" against actual 12
            // falls through to the else branch and returns false.
            expected is Double && actual is Double ->
                compareDoubles(op, expected, actual)
            expected is String && actual is String ->
                compareStrings(op, expected, actual)
            else -> {
                Loggers.d("Value types are mismatched or value is null: expected=%s, actual=%s", expected, actual)
                false
            }
        }
    }
}
