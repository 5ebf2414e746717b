/*
 * Holds one in-app rule: an operator, the parameter name to test, and the value to compare
 * against, which ConditionMatcher.match evaluates.
 */
package com.minevel.aiqua.sdk.inapp

import com.minevel.aiqua.sdk.inapp.model.ConditionOperatorSerializer
import com.minevel.aiqua.sdk.inapp.model.ConditionValueSerializer
import com.minevel.common.json.CustomSerializer
import org.json.JSONObject

class Condition(
  @CustomSerializer(serializerClass = ConditionOperatorSerializer::class)
  val op: ConditionOperator?,

  val param: String,

  @CustomSerializer(serializerClass = ConditionValueSerializer::class)
  val value: Any?
) {
  /**
   * Missing keys fall back to an empty string, so an absent or unknown op becomes null and
   * matching then returns false.
   */
  constructor(
    jsonObject: JSONObject
  ) : this(
    op = jsonObject.optString("op", "").let { op -> ConditionOperator.from(op) },
    param = jsonObject.optString("param", ""),
    value = jsonObject.opt("value")
  )
}
