package com.minevel.aiqua.sdk

import com.minevel.common.MinevelLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * StandardCreative is a representation of the notification properties of a push notification.
 *
 * @property jsonObject the notification payload
 */
data class StandardCreative(private val jsonObject: JSONObject) {

    /**
     * the notification channel id
     */
    var channelId: String = jsonObject.optString("channelId", "")

    /**
     * the accent color of the notification
     */
    val accentColor: String = jsonObject.optString("accentColor", "")

    /**
     * the pile-up value of the notification
     */
    private val pileUp = jsonObject.optBoolean("pileUp", false)

    /**
     * the title of the notification
     */
    val title: String = jsonObject.optString("title", "Empty title")

    /**
     * the message of the notification
     */
    val message: String = jsonObject.optString("message", "Empty message")

    /**
     * the sub-text of the notification
     */
    val subText: String = jsonObject.optString("subText", "")

    /**
     * the heads-up property of the notification
     */
    val isHeadsUp = jsonObject.optBoolean("headsUp", false)

    /**
     * the background color of the notification
     */
    val bgColor: String = jsonObject.optString("bgColor", "")

    /**
     * the text color of the notification
     */
    val textColor: String = jsonObject.optString("textColor", "")

    /**
     * the image URL of the notification
     */
    val imageUrl: String = jsonObject.optString("imageUrl", "")

    /**
     * the Q10CF property of the notification
     */
    val isQ10CF = jsonObject.optBoolean("q10CF", false)

    /**
     * the resize image property of the notification
     */
    val isResizeImage = jsonObject.optBoolean("resize_image", true)

    /**
     * the show text only property of the notification
     */
    val isShowTextOnly = jsonObject.optBoolean("showTextOnly", false)

    /**
     * the notification ID in Long
     */
    val notificationId = jsonObject.optLong("notificationId", -1L)

    /**
     * the deep link of the notification
     */
    val deepLink: String = jsonObject.optString("deepLink", "")

    /**
     * the actions of the notification
     */
    val actions: JSONArray? = jsonObject.optJSONArray("actions")

    /**
     * the poll property of the notification
     */
    val isPoll = jsonObject.optBoolean("poll", false)

    /**
     * the big image URL of the notification
     */
    val bigImageUrl: String = jsonObject.optString("bigImageUrl", "")

    /**
     * the network compatibility of the notification
     */
    val isCompatibleNetworkType = jsonObject.optBoolean("isCompatibleNetworkType", true)

    /**
     * the sound URL of the notification
     */
    val soundUrl: String = jsonObject.optString("soundUrl", "")

    /**
     * the QG payload of the notification
     */
    val qgPayload: JSONObject? = jsonObject.optJSONObject("qgPayload")

    /**
     * the raw JSON string representation of the notification
     */
    val rawJson: String = jsonObject.toString()

    /**
     * the second background color of the notification
     */
    private val bgColor2: String = jsonObject.optString("bgColor2", "")

    /**
     * the background GIF URL of the notification
     */
    private val bgGif: String = jsonObject.optString("bgGif", "")

    /**
     * This block runs after every property initializer above, in declaration order. Absent keys
     * fall back to defaults such as "Empty title", a notificationId of -1 and resize_image true.
     * optLong also returns -1 when the value is not a number. rawJson is a snapshot taken at
     * construction and does not follow later changes to jsonObject. Only jsonObject takes part in
     * the generated equals and hashCode.
     */
    init {
        // The full payload, including title and message, is written to the debug log.
        MinevelLogger.Loggers.d("jsonObject: %s", jsonObject)
    }
}
