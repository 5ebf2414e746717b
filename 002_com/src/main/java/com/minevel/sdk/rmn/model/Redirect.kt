/*
 * Maps a redirect's type and url to and from JSON; parsing returns null only for null input, and
 * optString turns a missing key into an empty string.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONObject

data class Redirect(
    val type: String? = "",
    val url: String? = ""
) {
    companion object {
        internal fun fromJson(json: JSONObject?): Redirect? {
            return json?.run {
                Redirect(
                    optString("type"),
                    optString("url")
                )
            }
        }
    }

    internal fun toJson(): JSONObject {
        return JSONObject()
            .put("type", type)
            .put("url", url)
    }
}
