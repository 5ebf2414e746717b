/*
 * Maps a PreconditionOperator to its raw string and back through PreconditionOperator.from.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.precondition.PreconditionOperator
import com.minevel.common.json.ValueSerializer

object PreconditionOperatorSerializer : ValueSerializer<PreconditionOperator> {
    override fun fromJsonValue(jsonValue: Any?): PreconditionOperator {
        // A null input is passed to from as the text "null".
        return PreconditionOperator.from(jsonValue.toString())
    }

    override fun toJsonValue(value: PreconditionOperator): String {
        return value.raw
    }
}
