/*
 * Holds the page and session state used as init data, and converts it to and from a snake_case
 * JSON object. fromJson or fromJsonString read the incoming fields, and the device fields take
 * their defaults. toJson writes all fields back out, with the UserAgent of the current device
 * nested inside.
 */
package com.minevel.internal.aideal.model

import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.sdk.aideal.PageType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only uuid, usid and sid can be reassigned. sdkVersion and userAgent are computed when each
 * instance is created, so fromJson never reads them from its input.
 */
internal data class InitData(
    var uuid: String? = null,
    var usid: String? = null,
    var sid: String? = null,
    val pageTypes: ArrayList<PageType>,
    val loggedIn: Boolean? = null,
    val itemPrice: Float? = null,
    val cartPrice: Float? = null,
    val url: String? = null,
    val sdkVersion: String = AiquaSdk.getNativeSdkVersion(),
    val userAgent: UserAgent = UserAgent(),
    val supportStatus: String = "full",
    val device: String = "android"
) {
    companion object {
        fun fromJson(jsonObject: JSONObject): InitData {
            val pageTypesJsonArray = jsonObject.optJSONArray("page_types")
            val pageTypes = arrayListOf<PageType>()
            // A missing page_types array leaves the list empty. Otherwise each element is turned
            // to text before PageType.fromString maps it.
            pageTypesJsonArray?.let {
                val length = it.length()
                var i = 0

                while (i < length) {
                    val pageType = it[i].toString()
                    pageTypes.add(PageType.fromString(pageType))
                    i++
                }
            }
            // optString returns an empty string for a missing key, so uuid, usid, sid and url are
            // never null after parsing.
            val uuid = jsonObject.optString("uuid")
            val usid = jsonObject.optString("usid")
            val sid = jsonObject.optString("sid")
            // A missing is_login gives false, not null.
            val isLogin = jsonObject.optBoolean("is_login")
            // Missing or non-numeric prices become null
            val itemPrice = runCatching { jsonObject.getDouble("item_price").toFloat() }.getOrNull()
            val cartPrice = runCatching { jsonObject.getDouble("cart_price").toFloat() }.getOrNull()
            val url = jsonObject.optString("url")
            return InitData(
                uuid,
                usid,
                sid,
                pageTypes,
                isLogin,
                itemPrice,
                cartPrice,
                url
            )
        }
        fun fromJsonString(initDataString: String): InitData {
            return fromJson(JSONObject(initDataString))
        }
    }

    /**
     * Putting a null value drops the key, so null ids or prices are left out rather than written
     * as JSON null.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("uuid", uuid)
            .put("usid",usid)
            .put("sid",sid)
            .put("page_types", JSONArray(pageTypes.map { it.toString() }))
            .put("is_login",loggedIn)
            .put("item_price",itemPrice)
            .put("cart_price",cartPrice)
            .put("url",url)
            .put("sdk_version", sdkVersion)
            .put("user_agent", userAgent.toJson())
            .put("support_status", supportStatus)
            .put("device", device)
    }

}
