/*
 * Decides whether one ConditionRule holds for a JSON parameter object. EXISTS only checks the key.
 * Otherwise both sides must be numbers, compared with the symbolic operators, or both strings,
 * compared with EQUALS or CONTAINS ignoring case. A missing key, mixed types, a null operator or
 * an operator that does not fit the type yields false.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.common.MinevelLogger.Loggers
import org.json.JSONObject

class ConditionEvaluator {
    /**
     * Int 5 and Double 5.0 both become 5.0, so "=" matches across JSON number types. Longs above
     * 2^53 lose precision here.
     */
    private fun normalize(value: Any?): Any? {
        return when (value) {
            is Number -> value.toDouble()
            else -> value
        }
    }

    private fun matchString(
        op: ComparisonOperator,
        expected: String,
        actual: String
    ): Boolean {
        val result = when (op) {
            // "=" between two strings is not handled and returns false; text equality needs
            // "equals". Example: expected "Shoe" with actual "running shoes" passes CONTAINS.
            ComparisonOperator.EQUALS -> expected.equals(actual, ignoreCase = true)
            ComparisonOperator.CONTAINS -> actual.contains(expected, ignoreCase = true)
            else -> {
                Loggers.d("Unsupported operator for String")
                false
            }
        }
        return result
    }

    private fun matchNumber(
        op: ComparisonOperator,
        expected: Double,
        actual: Double
    ): Boolean {
        val result = when (op) {
            ComparisonOperator.GREATER_THAN -> actual > expected
            ComparisonOperator.GREATER_THAN_OR_EQUALS -> actual >= expected
            ComparisonOperator.LESSER_THAN -> actual < expected
            ComparisonOperator.LESSER_THAN_OR_EQUALS -> actual <= expected
            // This is exact Double equality, so computed values such as 0.1+0.2 do not equal 0.3.
            ComparisonOperator.EQUAL_SIGN -> actual == expected
            ComparisonOperator.NOT_EQUAL -> actual != expected
            else -> {
                Loggers.d("Unsupported operator for Double")
                false
            }
        }
        return result
    }

    fun evaluate(condition: ConditionRule, parameter: JSONObject): Boolean {
        val key = condition.key
        val op = condition.operator ?: return false

        if (op == ComparisonOperator.EXISTS) {
            // isNull is true both for a missing key and for an explicit JSON null, so both count
            // as absent.
            return !parameter.isNull(key)
        }

        val expected = normalize(condition.value)
        // A missing key gives null, and the string "5" against the number 5 is a type mismatch;
        // both fall to the else branch.
        val actual = normalize(parameter.opt(key))

        return when {
            expected is Double && actual is Double -> {
                matchNumber(op, expected, actual)
            }
            expected is String && actual is String -> {
                matchString(op, expected, actual)
            }
            else -> {
                Loggers.d(
                    "Value types are mismatched or value is null: expected=%s, actual=%s",
                    expected,
                    actual
                )
                false
            }
        }
    }
}
