/*
 * Reads margins as Int, defaulting to 0 for null or unparsable input, and writes them as decimal
 * text.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.ValueSerializer

object MarginSerializer : ValueSerializer<Any> {
    override fun fromJsonValue(jsonValue: Any?): Int {
        return if (jsonValue == null) {
            0
        } else {
            try {
                // The text "12.5" fails toInt, so it yields 0.
                jsonValue.toString().toInt()
            } catch (e: Exception) {
                0
            }
        }
    }

    fun toJsonValue(value: Int): String {
        return value.toString()
    }

    override fun toJsonValue(value: Any): String {
        // A Double 3.9 becomes 3.
        val castedValue = (value as Number).toInt()
        return toJsonValue(castedValue)
    }
}
