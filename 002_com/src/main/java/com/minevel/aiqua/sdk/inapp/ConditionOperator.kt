/*
 * Maps the operator strings found in condition JSON to typed operators.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.aiqua.sdk.LogLevel
import com.minevel.aiqua.sdk.SdkUtils

enum class ConditionOperator(val raw: String) {
  EQUALS("equals"),
  EQUAL_SIGN("="),
  NOT_EQUAL("!="),
  CONTAINS("contains"),
  GREATER_THAN(">"),
  GREATER_THAN_OR_EQUALS(">="),
  LESSER_THAN("<"),
  LESSER_THAN_OR_EQUALS("<="),
  EXISTS("exists"),
  ;

  companion object {
    const val LOG_TAG = "ConditionOperator"

    /**
     * The match is exact and case-sensitive, so "Equals" or an empty string returns null after a
     * debug log.
     */
    fun from(raw: String) =
      values().firstOrNull { it.raw == raw }
        .also { op ->
          if (op == null) {
            SdkUtils.log(
              LogLevel.DEBUG,
              LOG_TAG,
              "Unsupported operator: '$raw'."
            )
          }
        }
  }
}
