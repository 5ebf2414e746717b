/*
 * Converts a redirect's type and URL to and from the JSON keys "type" and "url", and fromJson maps
 * null input to null.
 */
package com.minevel.sdk.rmn.model

import org.json.JSONObject

data class Redirect(val type: String? = "", val url: String? = "") {
    internal fun toJson(): JSONObject = JSONObject()
        .put("type", type)
        .put("url", url)

    companion object {
        internal fun fromJson(json: JSONObject?) = json?.let {
            Redirect(
                it.optString("type"),
                it.optString("url")
            )
        }
    }
}
