/*
 * Converts a TimeRangeUnit to its raw string and back through TimeRangeUnit.from.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.precondition.TimeRangeUnit
import com.minevel.common.json.ValueSerializer

object TimeRangeUnitSerializer : ValueSerializer<TimeRangeUnit> {
    override fun fromJsonValue(jsonValue: Any?): TimeRangeUnit {
        // A null input becomes the text "null" first.
        return TimeRangeUnit.from(jsonValue.toString())
    }

    override fun toJsonValue(value: TimeRangeUnit): String {
        return value.raw
    }
}
