/*
 * Maps a creative-studio record to and from JSON, keeping the giosgInteractionId key in the
 * interactionId property.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

data class CreativeStudio private constructor(
    val interactionId: String,
    val version: String
) {
    companion object {
        fun fromJson(jsonObject: JSONObject): CreativeStudio {
            // Missing keys become empty strings, so a later toJson writes both keys with empty
            // values rather than leaving them out.
            return CreativeStudio(
                jsonObject.optString("giosgInteractionId", ""),
                jsonObject.optString("version", "")
            )
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("giosgInteractionId", interactionId)
            put("version", version)
        }
    }
}
