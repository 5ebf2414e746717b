/*
 * Parses raw time range unit text, "minute" or "hour", into an enum value.
 */
package com.minevel.aiqua.sdk.inapp.precondition

internal enum class TimeRangeUnit(val raw: String) {
    MINUTE("minute"),
    HOUR("hour");

    companion object {
        /**
         * Case-sensitive: "Minute" throws IllegalSchemaException.
         */
        fun from(raw: String) = values().find { it.raw == raw } ?: throw IllegalSchemaException("Illegal time range unit: $raw")
    }
}
