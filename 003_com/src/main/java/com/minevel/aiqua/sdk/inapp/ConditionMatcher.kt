/*
 * Evaluates a Condition against a JSON object of parameters and returns true only when the rule
 * holds. A null operator never matches. EXISTS only tests presence. For other operators both
 * values are normalized so any number becomes a Double, and a type-matched overload then compares
 * them. Mismatched types, nulls and operators that the value type does not support are logged and
 * yield false.
 */
package com.minevel.aiqua.sdk.inapp

import androidx.annotation.RestrictTo
import com.minevel.common.MinevelLogger
import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ConditionMatcher {
    fun match(condition: Condition, parameter: JSONObject): Boolean {
        val param = condition.param
        val op = condition.op ?: return false

        if (op == ConditionOperator.EXISTS) {
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // fails EXISTS.
            return !parameter.isNull(param)
        }

        // Normalizing lets an Int 5 in the rule equal a Double 5.0 from the parameters.
        val expected = processNumber(condition.value)
        val actual = processNumber(parameter.opt(param))

        return when {
            expected is Double && actual is Double -> checkCondition(op, expected, actual)
            expected is String && actual is String -> checkCondition(op, expected, actual)
            else -> {
                MinevelLogger.d("Value types are mismatched or value is null: expected=%s, actual=%s", expected, actual)
                false
            }
        }
    }

    private fun processNumber(value: Any?) = if (value is Number) value.toDouble() else value

    private fun checkCondition(op: ConditionOperator, expected: String, actual: String) = when (op) {
        ConditionOperator.CONTAINS -> actual.contains(expected, ignoreCase = true)
        ConditionOperator.EQUALS -> expected.equals(actual, true)
        else -> {
            MinevelLogger.d("Unsupported operator for String")
            false
        }
    }

    private fun checkCondition(op: ConditionOperator, expected: Double, actual: Double) = when (op) {
        // The parameter value sits on the left: with expected 10.0 and actual 12.0, GREATER_THAN
        // is true.
        ConditionOperator.GREATER_THAN -> actual > expected
        ConditionOperator.GREATER_THAN_OR_EQUALS -> actual >= expected
        ConditionOperator.LESSER_THAN -> actual < expected
        ConditionOperator.LESSER_THAN_OR_EQUALS -> actual <= expected
        ConditionOperator.EQUAL_SIGN -> actual == expected
        ConditionOperator.NOT_EQUAL -> actual != expected
        else -> {
            MinevelLogger.d("Unsupported operator for Double")
            false
        }
    }
}
