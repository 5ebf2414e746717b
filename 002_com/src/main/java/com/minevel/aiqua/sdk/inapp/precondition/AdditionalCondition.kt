/*
 * Parses a group of precondition events joined by one logical operator and writes it back to JSON.
 * The operator and events keys are required, and any JSONException is wrapped in
 * PreconditionException, so callers only see that type.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal data class AdditionalCondition(
        val events: List<PreconditionEvent>,
        val operator: LogicalOperator) {

    companion object AdditionalConditionParser {
        fun parse(jsonObject: JSONObject): AdditionalCondition {
            try {
                val operator = LogicalOperator.parse(jsonObject.getString("operator"))
                val rawEvents = jsonObject.getJSONArray("events")
                val events = arrayListOf<PreconditionEvent>()
                // An empty events array gives an empty list, which is accepted here; Precondition
                // rejects it only when the other group is empty as well.
                for (i in 0 until rawEvents.length()) {
                    val event = PreconditionEvent.parse(rawEvents.getJSONObject(i))
                    // Each event must carry the group's operator: in a group marked AND, an event
                    // marked OR fails the whole parse.
                    if (event.operator != operator) {
                        throw PreconditionException("Illegal precondition event operator: ${event.operator}")
                    }
                    events += event
                }
                return AdditionalCondition(events, operator)
            } catch (ex: JSONException) {
                throw PreconditionException(ex)
            }
        }
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("events", JSONArray(events.map { it.toJson() }))
        jsonObject.put("operator", operator.symbol)
        return jsonObject
    }
}
