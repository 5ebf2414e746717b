/*
 * Holds one rule as an operator, a parameter name and an expected value, read from JSON and
 * written back to it.
 */
package com.minevel.aiqua.sdk.inapp

import org.json.JSONObject

class Condition(
    val op: ConditionOperator?,
    val param: String,
    val value: Any?
) {
    /**
     * A missing or unrecognized op yields a null operator.
     */
    constructor(jsonObject: JSONObject) : this(
        ConditionOperator.from(jsonObject.optString("op", "")),
        jsonObject.optString("param", ""),
        jsonObject.opt("value")
    )

    fun toJsonObject() = JSONObject().apply {
        put("op", op?.raw)
        put("param", param)
        put("value", value)
    }
}
