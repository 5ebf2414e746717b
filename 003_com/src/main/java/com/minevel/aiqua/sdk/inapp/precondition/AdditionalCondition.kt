/*
 * Parses and serializes a group of precondition events that must all share the group's operator.
 * from reads the operator first, then parses each event and rejects the group if any event's
 * operator differs. JSONException raised while reading is rewrapped as IllegalSchemaException.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class AdditionalCondition(
    val events: List<PreconditionEvent>,
    val operator: PreconditionOperator
) {

    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("events", JSONArray(events.map { it.toJsonObject() }))
            put("operator", operator.raw)
        }
    }

    companion object {
        @Throws(IllegalSchemaException::class)
        fun from(jsonObject: JSONObject): AdditionalCondition {
            try {
                val operator = PreconditionOperator.from(jsonObject.getString("operator"))
                val events = jsonObject.getJSONArray("events")
                val preconditionEvents = mutableListOf<PreconditionEvent>()
                // An empty events array gives an empty list without error; Precondition then
                // checks whether both groups are empty.
                for (i in 0 until events.length()) {
                    val event = events.getJSONObject(i)
                    val preconditionEvent = PreconditionEvent.from(event)
                    // A single mismatching event fails the whole group, for example a group
                    // operator X with events using X, X, Y.
                    if (preconditionEvent.operator != operator) {
                        throw IllegalSchemaException("Illegal precondition event operator: ${preconditionEvent.operator}")
                    }
                    preconditionEvents.add(preconditionEvent)
                }
                return AdditionalCondition(preconditionEvents, operator)
            } catch (e: JSONException) {
                throw IllegalSchemaException(e)
            }
        }
    }
}
