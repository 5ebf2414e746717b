/*
 * Combines a time range with an exclude group and an include group of events, read from required
 * JSON keys and written back by toJson. parse wraps JSON errors in PreconditionException and
 * rejects a precondition whose groups are both empty, so at least one group always has an event to
 * check.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import org.json.JSONException
import org.json.JSONObject

internal data class Precondition(
        val timeRange: TimeRange,
        val excludes: AdditionalCondition,
        val includes: AdditionalCondition) {

    companion object PreconditionParser {
        fun parse(jsonObject: JSONObject): Precondition {
            try {
                val timeRange = TimeRange.fromJson(jsonObject.getJSONObject("timeRange"))
                val excludes = AdditionalCondition.parse(jsonObject.getJSONObject("excludes"))
                val includes = AdditionalCondition.parse(jsonObject.getJSONObject("includes"))

                // One empty group is allowed; PreconditionChecker skips an empty group instead of
                // evaluating it.
                if (excludes.events.isEmpty() && includes.events.isEmpty()) {
                    throw PreconditionException("Excludes and includes events are empty")
                }

                return Precondition(timeRange, excludes, includes)
            } catch (ex: JSONException) {
                throw PreconditionException(ex)
            }
        }
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("timeRange", timeRange.toJson())
        jsonObject.put("excludes", excludes.toJson())
        jsonObject.put("includes", includes.toJson())
        return jsonObject
    }
}
