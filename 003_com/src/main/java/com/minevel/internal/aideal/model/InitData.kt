/*
 * Holds the values sent to start a session and converts them to and from JSON with snake_case
 * keys. toJsonObject writes every field and nests the user agent. from reads back only the ids,
 * page types, login flag, prices and url, so each parse resets the other fields to their local
 * defaults.
 */
package com.minevel.internal.aideal.model

import com.minevel.aiqua.sdk.Utility
import com.minevel.sdk.aideal.PageType
import org.json.JSONArray
import org.json.JSONObject

data class InitData(

    var uuid: String? = null,
    var usid: String? = null,
    var sid: String? = null,
    val pageTypes: ArrayList<PageType>,
    val loggedIn: Boolean? = null,
    val itemPrice: Float? = null,
    val cartPrice: Float? = null,
    val url: String? = null,
    val sdkVersion: String = Utility.getNativeSdkVersion(),
    val userAgent: UserAgent = UserAgent(),
    val supportStatus: String = "full",
    val device: String = "android"

) {

    fun toJsonString(): String = toJsonObject().toString()

    /**
     * Null properties go through JSONObject.put(String, Object), which removes the key instead of
     * writing JSON null, so absent values are left out of the output.
     */
    fun toJsonObject(): JSONObject =
        JSONObject().apply {
            put("uuid", uuid)
            put("usid", usid)
            put("sid", sid)
            // Page types are written as their toString text, and from reads them back through
            // PageType.fromString.
            put("page_types", JSONArray(pageTypes.map { it.toString() }))
            put("is_login", loggedIn)
            put("item_price", itemPrice)
            put("cart_price", cartPrice)
            put("url", url)
            put("sdk_version", sdkVersion)
            put("user_agent", userAgent.toJsonObject())
            put("support_status", supportStatus)
            put("device", device)
        }

    companion object {

        fun from(jsonObject: JSONObject): InitData {
            // If page_types is missing or is not an array, the result is an empty list rather than
            // an error.
            val pageJsonArray: JSONArray? = jsonObject.optJSONArray("page_types")
            val pageTypes = arrayListOf<PageType>()

            if (pageJsonArray != null) {
                for (i in 0 until pageJsonArray.length()) {
                    pageTypes.add(
                        PageType.fromString(
                            pageJsonArray[i].toString()
                        )
                    )
                }
            }

            // Prices are null when missing or not numeric
            return InitData(
                uuid = jsonObject.optString("uuid"),
                usid = jsonObject.optString("usid"),
                sid = jsonObject.optString("sid"),
                pageTypes = pageTypes,
                loggedIn = jsonObject.optBoolean("is_login"),
                itemPrice =
                jsonObject.runCatching {
                    getDouble("item_price").toFloat()
                }.getOrNull(),
                cartPrice =
                jsonObject.runCatching {
                    getDouble("cart_price").toFloat()
                }.getOrNull(),
                url = jsonObject.optString("url")
            )
        }

        /**
         * The JSONObject constructor throws JSONException on malformed text, and nothing here
         * catches it. In from, a missing string key becomes an empty string and a missing is_login
         * becomes false, not null.
         */
        fun parseInitDataFromString(initDataString: String): InitData {
            return from(JSONObject(initDataString))
        }
    }

}
