/*
 * Decides whether a JSON parameter object satisfies a Condition. match handles a null operator and
 * EXISTS first, turns both values into Doubles when they are numbers, and then picks the numeric
 * or string comparison by the runtime types. Any type mismatch or operator the chosen overload
 * does not support yields false with a debug log.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.aiqua.sdk.LogLevel
import com.minevel.aiqua.sdk.SdkUtils
import org.json.JSONObject

class ConditionMatcher {

  companion object {
    const val LOG_TAG = "ConditionMatcher"
  }

  /**
   * Widening every Number to Double lets an Int 5 and a Double 5.0 compare as equal.
   */
  private fun Any?.processNumber() =
    if (this is Number) {
      toDouble()
    } else {
      this
    }

  private fun checkCondition(
    op: ConditionOperator,
    expected: String,
    actual: String
  ): Boolean {
    // Both checks ignore case, so expected "Sale" matches actual "summer SALE" under CONTAINS but
    // not under EQUALS.
    val containCheck = actual.contains(expected, true)
    val equalsCheck = expected.equals(actual, true)
    return when (op) {
      ConditionOperator.CONTAINS -> containCheck
      ConditionOperator.EQUALS -> equalsCheck
      else -> {
        SdkUtils.log(
          LogLevel.DEBUG,
          LOG_TAG,
          "Unsupported operator for String."
        )
        false
      }
    }
  }

  @Suppress("ComplexMethod")
  private fun checkCondition(
    op: ConditionOperator,
    expected: Double,
    actual: Double
  ): Boolean {
    return when (op) {
      ConditionOperator.GREATER_THAN -> actual > expected
      ConditionOperator.GREATER_THAN_OR_EQUALS -> actual >= expected
      ConditionOperator.LESSER_THAN -> actual < expected
      ConditionOperator.LESSER_THAN_OR_EQUALS -> actual <= expected
      // Only the symbolic operators apply to numbers, so "equals" on two numbers falls to the else
      // branch.
      ConditionOperator.EQUAL_SIGN -> actual == expected
      ConditionOperator.NOT_EQUAL -> actual != expected
      else -> {
        SdkUtils.log(
          LogLevel.DEBUG,
          LOG_TAG,
          "Unsupported operator for Double."
        )
        false
      }
    }
  }

  fun match(condition: Condition, parameter: JSONObject): Boolean {
    val param = condition.param
    // An unknown operator was parsed to null and never matches.
    val op = condition.op ?: return false
    if (op == ConditionOperator.EXISTS) {
      // JSONObject.isNull is true for both a missing key and an explicit JSON null, so either case
      // fails EXISTS.
      return !parameter.isNull(param)
    }
    val expectedValue = condition.value.processNumber()
    val actualParam = parameter.opt(param)
    val actualValue = actualParam.processNumber()
    // For example, a value of 3 with a parameter of 3.5 and ">" becomes 3.0 versus 3.5 and returns
    // true.
    return if (expectedValue is Double && actualValue is Double) {
      checkCondition(op, expectedValue, actualValue)
    } else if (expectedValue is String && actualValue is String) {
      checkCondition(op, expectedValue, actualValue)
    } else {
      SdkUtils.log(
        LogLevel.DEBUG,
        ConditionOperator.LOG_TAG,
        "Value types are mismatched or value is null: expected='$expectedValue', actual='$actualValue'"
      )
      false
    }
  }
}
