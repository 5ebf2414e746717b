/*
 * Describes one required event: its name, how many logged occurrences are needed, how to compare
 * that count, and Condition2 filters on its parameters joined by an AND or OR operator. parse
 * treats every key as required, checks the name and count, and wraps JSON errors in
 * PreconditionException; toJson writes the same keys back.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import com.minevel.aiqua.sdk.inapp.Condition2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal data class PreconditionEvent(
        val conditions: List<Condition2>,
        val count: Int,
        val countOperator: CountOperator,
        val eventName: String,
        val operator: LogicalOperator) {

    companion object PreconditionEventParser {
        fun parse(jsonObject: JSONObject): PreconditionEvent {
            try {
                // AdditionalCondition.parse later checks this operator against the group's
                // operator.
                val operator = LogicalOperator.parse(jsonObject.getString("operator"))
                val eventName = jsonObject.getString("eventName")
                // The literal text "null" is refused together with an empty name.
                if (eventName.isNullOrEmpty() || eventName == "null") {
                    throw PreconditionException("Illegal event name")
                }
                val count = jsonObject.getInt("count")
                // The count must be at least 1, so a count of 0 is refused whatever the count
                // operator.
                if (count <= 0) {
                    throw PreconditionException("Illegal count: $count")
                }
                val countOperator = CountOperator.parse(jsonObject.getString("countOperator"))
                val rawConditions = jsonObject.getJSONArray("conditions")
                val conditions = arrayListOf<Condition2>()
                for (i in 0 until rawConditions.length()) {
                    // Conditions keep the order of the JSON array.
                    conditions += Condition2(rawConditions.getJSONObject(i))
                }
                return PreconditionEvent(conditions, count, countOperator, eventName, operator)
            } catch (ex: JSONException) {
                throw PreconditionException(ex)
            }


        }
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()

        jsonObject.put("conditions", JSONArray(conditions.map { it.toJson() }))
        jsonObject.put("count", count)
        jsonObject.put("countOperator", countOperator.symbol)
        jsonObject.put("eventName", eventName)
        jsonObject.put("operator", operator.symbol)

        return jsonObject
    }
}
