/*
 * Describes a look-back window as a unit and a positive value, parsed and bounded by from, and
 * gives its length in milliseconds through duration.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import org.json.JSONException
import org.json.JSONObject

data class TimeRange(
    val unit: TimeRangeUnit,
    val value: Int
    ) {
    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("unit", unit.raw)
        jsonObject.put("value", value)
        return jsonObject
    }

    val duration: Long
        get() {
            return when (unit) {
                // Example: 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms; the multiplication is
                // done in Int and widened to Long only afterwards.
                TimeRangeUnit.MINUTE -> (value * 60 * 1000).toLong()
                TimeRangeUnit.HOUR -> (value * 60 * 60 * 1000).toLong()
            }
        }

    companion object {
        @Throws(IllegalSchemaException::class)
        fun from(jsonObject: JSONObject): TimeRange {
            try {
                val unit = TimeRangeUnit.from(jsonObject.getString("unit"))
                val value = jsonObject.getInt("value")
                // Zero and negative values are rejected.
                if (value <= 0) {
                    throw IllegalSchemaException("Illegal time range value: $value")
                }

                // At most 1440 minutes or 24 hours passes this check, so duration stays within
                // 86,400,000 ms.
                if ((unit == TimeRangeUnit.MINUTE && value > 24 * 60) || (unit == TimeRangeUnit.HOUR && value > 24)) {
                    throw IllegalSchemaException("Time range should be less than 24 hours")
                }

                return TimeRange(unit, value)
            } catch (e: JSONException) {
                throw IllegalSchemaException(e)
            }
        }
    }
}
