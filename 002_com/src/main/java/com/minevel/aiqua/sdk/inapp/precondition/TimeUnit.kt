/*
 * Maps the JSON labels "minute" and "hour" to units; fromLabel matches exactly and
 * case-sensitively, and throws PreconditionException for anything else.
 */
package com.minevel.aiqua.sdk.inapp.precondition

enum class TimeUnit(
    val label: String
) {
    MINUTE("minute"), HOUR("hour");

    companion object {
        fun fromLabel(raw: String): TimeUnit {
            for (value in values()) {
                if (value.label == raw) {
                    return value
                }
            }
            throw PreconditionException("Illegal time range unit: $raw")
        }
    }
}
