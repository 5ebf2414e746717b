/*
 * Reads a notification creative from a JSON object into typed properties, each read once at
 * construction and falling back to a default when its key is missing. The whole object is then
 * logged at debug level. Only channelId can be reassigned afterwards.
 */
package com.minevel.aiqua.sdk

import com.minevel.common.MinevelLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only jsonObject is a constructor parameter, so the generated equals, hashCode and toString
 * ignore every property declared in the body.
 */
data class StandardCreative(val jsonObject: JSONObject) {
    var channelId: String = jsonObject.optString("channelId", "")
    val accentColor: String = jsonObject.optString("accentColor", "")
    val pileUp = jsonObject.optBoolean("pileUp", false)
    /**
     * Title and message default to placeholder text rather than an empty string.
     */
    val title: String = jsonObject.optString("title", "Empty title")
    val message: String = jsonObject.optString("message", "Empty message")
    val subText: String = jsonObject.optString("subText", "")
    val headsUp = jsonObject.optBoolean("headsUp", false)
    val bgColor: String = jsonObject.optString("bgColor", "")
    val textColor: String = jsonObject.optString("textColor", "")
    val imageUrl: String = jsonObject.optString("imageUrl", "")
    val q10CollapsedFormat: Boolean = jsonObject.optBoolean("q10CF", false)
    /**
     * Scaling stays on unless "resize_image" is explicitly false.
     */
    val useImageScaling = jsonObject.optBoolean("resize_image", true)
    val showTextOnly: Boolean = jsonObject.optBoolean("showTextOnly", false)
    /**
     * -1 marks a missing id.
     */
    val notificationId: Long = jsonObject.optLong("notificationId", -1L)
    val deepLink: String = jsonObject.optString("deepLink", "")
    /**
     * Null, not an empty array, when "actions" is absent or not an array.
     */
    val actions: JSONArray? = jsonObject.optJSONArray("actions")
    val poll: Boolean = jsonObject.optBoolean("poll", false)
    val bigImageUrl: String = jsonObject.optString("bigImageUrl", "")
    val isCompatibleNetworkType = jsonObject.optBoolean("isCompatibleNetworkType", true)
    val soundUrl: String = jsonObject.optString("soundUrl", "")
    /**
     * Read from the "qgPayload" key.
     */
    val metadata: JSONObject? = jsonObject.optJSONObject("qgPayload")
    /**
     * Captured at construction, so later changes to jsonObject do not show up here or in the other
     * properties.
     */
    val rawJsonString: String = jsonObject.toString()
    val bgColor2: String = jsonObject.optString("bgColor2", "")
    /**
     * Read from the "bgGif" key.
     */
    val collapsedBackgroundGifUrl: String = jsonObject.optString("bgGif", "")

    init {
        MinevelLogger.Loggers.d("jsonObject: %s", jsonObject)
    }
}
