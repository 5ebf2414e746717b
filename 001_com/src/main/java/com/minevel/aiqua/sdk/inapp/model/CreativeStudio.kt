/*
 * Holds a creative interaction id and version; parse turns missing keys into empty strings and
 * toJson writes the same keys back, so a parsed object serializes to the same fields.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

/**
 * @property interactionId Stored under the "giosgInteractionId" key.
 */
data class CreativeStudio private constructor(
    var interactionId: String,
    var version: String
) {
    internal fun toJson(): JSONObject = JSONObject().also {
        it.put("giosgInteractionId", interactionId)
        it.put("version", version)
    }

    companion object {
        @JvmStatic
        internal fun parse(jsonObject: JSONObject): CreativeStudio = CreativeStudio(
            interactionId = jsonObject.optString("giosgInteractionId", ""),
            version = jsonObject.optString("version", "")
        )
    }
}
