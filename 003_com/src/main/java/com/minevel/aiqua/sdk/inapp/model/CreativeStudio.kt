/*
 * Holds an interaction id and version string and copies them to and from a JSON object, with the
 * id stored under the key in KEY_INTERACTION_ID.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

data class CreativeStudio private constructor(
    var interactionId: String,
    var version: String
) {

    fun toJsonObject(): JSONObject = JSONObject().apply {
        put(KEY_INTERACTION_ID, interactionId)
        put(KEY_VERSION, version)
    }

    companion object {

        private const val KEY_INTERACTION_ID = "giosgInteractionId"
        private const val KEY_VERSION = "version"

        /**
         * Missing keys become empty strings, so an empty object gives both fields as "".
         */
        @JvmStatic
        fun from(jsonObject: JSONObject): CreativeStudio = jsonObject.run {
            CreativeStudio(
                interactionId = optString(KEY_INTERACTION_ID, ""),
                version = optString(KEY_VERSION, "")
            )
        }
    }
}
