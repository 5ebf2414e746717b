/*
 * Holds a badge's alignment and deep-link flag; parse fills missing keys with "topLeft" and false,
 * and toJson writes the same keys back, so values round-trip.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

data class Badge private constructor(
    var align: String,
    val asDeepLink: Boolean
) {
    internal fun toJson(): JSONObject = JSONObject().also {
        it.put("align", align)
        it.put("asDeepLink", asDeepLink)
    }

    companion object {
        @JvmStatic
        internal fun parse(jsonObject: JSONObject): Badge =
            Badge(
                align = jsonObject.optString("align", "topLeft"),
                asDeepLink = jsonObject.optBoolean("asDeepLink", false)
            )
    }
}
