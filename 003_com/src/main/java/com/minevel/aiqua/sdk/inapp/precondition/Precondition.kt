/*
 * Combines a time range with exclude and include event groups. from requires all three objects and
 * wraps JSON errors as IllegalSchemaException. toJsonObject writes them back under the same keys.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import org.json.JSONException
import org.json.JSONObject

data class Precondition(
    val timeRange: TimeRange,
    val excludes: AdditionalCondition,
    val includes: AdditionalCondition
) {

    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("timeRange", timeRange.toJsonObject())
            put("excludes", excludes.toJsonObject())
            put("includes", includes.toJsonObject())
        }
    }

    companion object {
        @JvmStatic
        @Throws(IllegalSchemaException::class)
        fun from(jsonObject: JSONObject): Precondition {
            try {
                val timeRange = TimeRange.from(jsonObject.getJSONObject("timeRange"))
                val excludes = AdditionalCondition.from(jsonObject.getJSONObject("excludes"))
                val includes = AdditionalCondition.from(jsonObject.getJSONObject("includes"))
                // At least one group must hold events. Excludes [] with includes [] is rejected,
                // while excludes [] with one include event passes.
                if (excludes.events.isEmpty() && includes.events.isEmpty()) {
                    throw IllegalSchemaException("Excludes and includes events are empty")
                }
                return Precondition(timeRange, excludes, includes)
            } catch (e: JSONException) {
                throw IllegalSchemaException(e)
            }
        }
    }
}
