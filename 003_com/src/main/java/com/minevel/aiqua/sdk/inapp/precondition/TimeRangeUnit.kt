/*
 * Maps the lowercase unit text "minute" or "hour" to a unit; from compares exactly, so any other
 * spelling throws IllegalSchemaException.
 */
package com.minevel.aiqua.sdk.inapp.precondition

enum class TimeRangeUnit(val raw: String) {
    MINUTE("minute"),
    HOUR("hour");

    companion object {
        @Throws(IllegalSchemaException::class)
        fun from(raw: String): TimeRangeUnit {
            return TimeRangeUnit.values().firstOrNull { it.raw == raw }
                ?: throw IllegalSchemaException("Illegal time range unit: $raw")
        }
    }
}
