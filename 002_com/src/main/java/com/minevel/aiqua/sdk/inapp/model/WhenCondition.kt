/*
 * Holds an event name, an operator string and a list of Condition2 items, built from JSON by parse
 * and written back by toJson. The private constructor forces callers through parse, which is
 * lenient: a missing eventName or operator becomes an empty string instead of an error.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.Condition2
import com.minevel.common.json.optJSONObjects
import org.json.JSONArray
import org.json.JSONObject

internal data class WhenCondition private constructor(
    val eventName: String,
    val operator: String,
    val conditions: List<Condition2>
) {

    companion object WhenConditionParser {
        fun parse(jsonObject: JSONObject): WhenCondition {
            val eventName = jsonObject.optString("eventName", "")
            val operator = jsonObject.optString("operator", "")
            val rawConditions = jsonObject.optJSONObjects("conditions")
            // The list is presized to the raw count, and each JSON object is wrapped in a
            // Condition2 in input order.
            val conditions = ArrayList<Condition2>(rawConditions.size)
            rawConditions.forEach { conditionJson ->
                conditions.add(Condition2(conditionJson))
            }
            return WhenCondition(eventName, operator, conditions)
        }
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("eventName", eventName)
        jsonObject.put("operator", operator)
        // Each condition serializes itself, so the array keeps the same order as the conditions
        // list.
        jsonObject.put("conditions", JSONArray(conditions.map { it.toJson() }))
        return jsonObject
    }

}
