/*
 * Holds an in-app badge's alignment and deep-link flag and converts it to and from JSON, filling
 * missing keys with defaults when reading.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

data class Badge private constructor(
    var align: String,
    val asDeepLink: Boolean
) {

    fun toJsonObject(): JSONObject = JSONObject().apply {
        put(KEY_ALIGN, align)
        put(KEY_AS_DEEP_LINK, asDeepLink)
    }

    companion object {

        private const val KEY_ALIGN = "align"
        private const val KEY_AS_DEEP_LINK = "asDeepLink"

        /**
         * An empty object parses to Badge("topLeft", false).
         */
        @JvmStatic
        fun from(jsonObject: JSONObject): Badge = jsonObject.run {
            Badge(
                align = optString(KEY_ALIGN, "topLeft"),
                asDeepLink = optBoolean(KEY_AS_DEEP_LINK, false)
            )
        }
    }
}
