/*
 * Holds one event rule of a precondition: an event name, parameter conditions joined by an
 * operator, and a count compared by a count operator. from parses and validates the rule from
 * JSON, and toJsonObject writes the same keys back, using each enum's raw string.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import com.minevel.aiqua.sdk.inapp.Condition
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class PreconditionEvent(
    val conditions: List<Condition>,
    val count: Int,
    val countOperator: PreconditionCountOperator,
    val eventName: String,
    val operator: PreconditionOperator
) {
    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        // Conditions are written in list order through each Condition's own toJsonObject.
        jsonObject.put("conditions", JSONArray(conditions.map { it.toJsonObject() }))
        jsonObject.put("count", count)
        jsonObject.put("countOperator", countOperator.raw)
        jsonObject.put("eventName", eventName)
        jsonObject.put("operator", operator.raw)
        return jsonObject
    }

    companion object {
        @Throws(IllegalSchemaException::class)
        fun from(jsonObject: JSONObject): PreconditionEvent {
            // A JSONException from a missing or mistyped key is rethrown as
            // IllegalSchemaException, so callers only need to handle that one type.
            try {
                val operator = PreconditionOperator.from(jsonObject.getString("operator"))
                val eventName = jsonObject.getString("eventName")
                // An empty name and the literal text "null" are both rejected.
                if (eventName.isNullOrEmpty() || eventName == "null") {
                    throw IllegalSchemaException("Illegal event name")
                }
                val count = jsonObject.getInt("count")
                // Count must be at least 1, so zero and negative values fail.
                if (count <= 0) {
                    throw IllegalSchemaException("Illegal count: $count")
                }
                val countOperator =
                    PreconditionCountOperator.from(jsonObject.getString("countOperator"))
                val conditions = jsonObject.getJSONArray("conditions")
                val conditionList = mutableListOf<Condition>()
                // An empty conditions array is allowed and yields an empty list.
                for (i in 0 until conditions.length()) {
                    val condition = conditions.getJSONObject(i)
                    conditionList.add(Condition(condition))
                }
                return PreconditionEvent(conditionList, count, countOperator, eventName, operator)
            } catch (e: JSONException) {
                throw IllegalSchemaException(e)
            }
        }
    }
}
