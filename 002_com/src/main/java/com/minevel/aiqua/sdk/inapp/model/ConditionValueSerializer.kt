/*
 * Passes condition values through unchanged when reading JSON, and writes them back as their
 * toString text.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.ValueSerializer

object ConditionValueSerializer : ValueSerializer<Any> {
    override fun fromJsonValue(jsonValue: Any?): Any {
        // A null input throws NullPointerException.
        return jsonValue
            ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Any")
    }

    override fun toJsonValue(value: Any): String {
        return value.toString()
    }
}
