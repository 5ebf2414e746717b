/*
 * Holds an event name, an operator string and a list of Condition objects, built from JSON by from
 * and written back by toJsonObject under the same three keys, so a parsed object round-trips.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.Condition
import com.minevel.common.json.JSONHelper
import org.json.JSONArray
import org.json.JSONObject

data class WhenCondition private constructor(
    val eventName: String,
    val operator: String,
    val conditions: List<Condition>,
) {

    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("eventName", eventName)
            put("operator", operator)
            put("conditions", JSONArray(conditions.map { it.toJsonObject() }))
        }
    }

    companion object {
        @JvmStatic
        fun from(jsonObject: JSONObject): WhenCondition {
            // A missing eventName or operator becomes an empty string rather than throwing, unlike
            // the precondition parsers.
            val eventName = jsonObject.optString("eventName", "")
            val operator = jsonObject.optString("operator", "")
            val conditions = JSONHelper.optJSONObjects(jsonObject, "conditions").map { Condition(it) }
            return WhenCondition(eventName, operator, conditions)
        }
    }
}
