/*
 * Parses, checks and writes back a time span of whole minutes or hours, capped at one day, and
 * converts it to milliseconds.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import org.json.JSONException
import org.json.JSONObject

data class TimeRange(
    val unit: TimeUnit,
    val value: Int
) {
    companion object {
        fun fromJson(jsonObject: JSONObject): TimeRange {
            try {
                val unitLabel = jsonObject.getString("unit")
                val unit = TimeUnit.fromLabel(unitLabel)
                val value = jsonObject.getInt("value")

                // Zero and negative values are rejected, and the cap is 1440 minutes or 24 hours,
                // so {"unit":"hour","value":25} throws while a value of 24 passes.
                if (value <= 0) {
                    throw PreconditionException("Illegal time range value: $value")
                } else if (unit == TimeUnit.MINUTE && value > 24 * 60
                    || unit == TimeUnit.HOUR && value > 24
                ) {
                    throw PreconditionException("Time range should be less than 24 hours")
                }
                return TimeRange(unit, value)
            } catch (e: JSONException) {
                // A missing or mistyped key is wrapped as well, so parse errors and range errors
                // reach the caller as the same exception type.
                throw PreconditionException(e)
            }
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("unit", unit.label)
        json.put("value", value)
        return json
    }

    fun durationMillis(): Long {
        return when (unit) {
            // For values that pass fromJson, the largest result is 1440 × 60000 = 24 × 3600000 =
            // 86,400,000 ms, which fits in Int before widening.
            TimeUnit.MINUTE -> (value * 60000).toLong()
            TimeUnit.HOUR -> (value * 3600000).toLong()
        }
    }
}
