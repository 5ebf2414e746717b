/*
 * Reads a Precondition by re-parsing the JSON value's text as a JSONObject for Precondition.parse,
 * and writes it through toJson.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.precondition.Precondition
import com.minevel.common.json.ValueSerializer
import org.json.JSONObject

object PreconditionSerializer : ValueSerializer<Precondition> {
    override fun fromJsonValue(jsonValue: Any?): Precondition? {
        // Null stays null instead of being parsed.
        return if (jsonValue == null) {
            null
        } else {
            Precondition.parse(JSONObject(jsonValue.toString()))
        }
    }

    override fun toJsonValue(value: Precondition?): Any? {
        return value?.toJson()
    }
}
