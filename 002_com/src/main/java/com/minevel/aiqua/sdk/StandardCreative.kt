/*
 * Holds the fields of one notification creative. Each field is read once from the given JSON
 * object at construction and takes a default when its key is missing or cannot be converted. The
 * whole object is also kept as text in rawJson.
 */
package com.minevel.aiqua.sdk

import com.minevel.common.MinevelLogger
import org.json.JSONArray
import org.json.JSONObject

internal data class StandardCreative(private val jsonObject: JSONObject) {
    /**
     * channelId is the only var, so it can be changed after construction; every other field keeps
     * the value read here.
     */
    var channelId: String = jsonObject.optString("channelId", "")
    val accentColor: String = jsonObject.optString("accentColor", "")
    private val pileUp: Boolean = jsonObject.optBoolean("pileUp", false)
    /**
     * Title and message fall back to placeholder text, not empty strings, when absent.
     */
    val title: String = jsonObject.optString("title", "Empty title")
    val message: String = jsonObject.optString("message", "Empty message")
    val subText: String = jsonObject.optString("subText", "")
    val headsUp: Boolean = jsonObject.optBoolean("headsUp", false)
    val bgColor: String = jsonObject.optString("bgColor", "")
    val textColor: String = jsonObject.optString("textColor", "")
    val imageUrl: String = jsonObject.optString("imageUrl", "")
    val isQ10Enabled: Boolean = jsonObject.optBoolean("q10CF", false)
    /**
     * Unlike most flags, resize_image defaults to true, as does isCompatibleNetworkType below, so
     * only an explicit false turns either off.
     */
    val resizeImage: Boolean = jsonObject.optBoolean("resize_image", true)
    val showTextOnly: Boolean = jsonObject.optBoolean("showTextOnly", false)
    val notificationId: Long = jsonObject.optLong("notificationId", -1)
    val deepLink: String = jsonObject.optString("deepLink", "")
    val actions: JSONArray? = jsonObject.optJSONArray("actions")
    val poll: Boolean = jsonObject.optBoolean("poll", false)
    val bigImageUrl: String = jsonObject.optString("bigImageUrl", "")
    val isCompatibleNetworkType: Boolean =
        jsonObject.optBoolean("isCompatibleNetworkType", true)
    val soundUrl: String = jsonObject.optString("soundUrl", "")
    val qgPayload: JSONObject? = jsonObject.optJSONObject("qgPayload")
    val rawJson: String = jsonObject.toString()

    // Background GIF support fields
    private val secondBgColor: String = jsonObject.optString("bgColor2", "")
    private val bgGif: String = jsonObject.optString("bgGif", "")

    init {
        MinevelLogger.d("jsonObject: %s", jsonObject)
    }
}
