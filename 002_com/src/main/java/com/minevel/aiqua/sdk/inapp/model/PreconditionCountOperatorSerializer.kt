/*
 * Maps a PreconditionCountOperator to its raw string and back through
 * PreconditionCountOperator.from, and both directions are non-null.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.precondition.PreconditionCountOperator
import com.minevel.common.json.ValueSerializer

object PreconditionCountOperatorSerializer : ValueSerializer<PreconditionCountOperator> {
    override fun fromJsonValue(jsonValue: Any?): PreconditionCountOperator {
        // A null input reaches from as the text "null".
        return PreconditionCountOperator.from(jsonValue.toString())
    }

    override fun toJsonValue(value: PreconditionCountOperator): String {
        return value.raw
    }
}
