/*
 * Holds where a badge is placed and whether it acts as a deep link, read from JSON with defaults
 * topLeft and false for missing keys, and written back under the same keys.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

/**
 * align is a var and can be reassigned after parsing; asDeepLink cannot.
 */
data class Badge private constructor(
    var align: String,
    val asDeepLink: Boolean
) {
    companion object {
        fun fromJson(jsonObject: JSONObject): Badge {
            return Badge(
                jsonObject.optString("align", "topLeft"),
                jsonObject.optBoolean("asDeepLink", false)
            )
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("align", align)
            put("asDeepLink", asDeepLink)
        }
    }
}
