/*
 * Converts a ConditionOperator to and from its raw JSON string, and leaves the parsing to
 * ConditionOperator.from.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.ConditionOperator
import com.minevel.common.json.ValueSerializer

object ConditionOperatorSerializer : ValueSerializer<ConditionOperator> {
    override fun fromJsonValue(jsonValue: Any?): ConditionOperator? {
        // A null input arrives here as the string "null".
        return ConditionOperator.from(jsonValue.toString())
    }

    override fun toJsonValue(value: ConditionOperator?): String? {
        return value?.raw
    }
}
