package com.minevel.aiqua.sdk

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.minevel.aiqua.sdk.notification.AiqNotificationManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts a push payload as notification [Constants.CONSTANT_NOTIFICATION_ID], drawn by
 * [StandardCreativeNotificationBuilder]. Carousel and slider pages get prev/next buttons,
 * animation frames show their image, and the copy, e-mail and phone types mark their intents
 * for NotificationJobIntentService.
 */
class NotificationBuilder(private val context: Context, private val type: String) {
    private var data: JSONObject? = null
    private var carousel: JSONObject? = null

    /** Kept as a copy: animation frames are set from one message that changes between frames. */
    fun setNotificationData(data: JSONObject) {
        this.data = JSONObject(data.toString())
    }

    /** The whole carousel message; a carousel of one item gets no prev/next buttons. */
    fun setCarouselData(carousel: JSONObject) {
        this.carousel = carousel
    }

    fun show() {
        val data = data ?: return
        val extras = Bundle()
        when (type.lowercase()) {
            "animation" -> data.optString("contentImageUrl").takeIf { it.isNotEmpty() }
                ?.let { data.put("bigImageUrl", it) }
            "carousel", "slider" -> addFrameContent(data)
            "copytext" -> extras.putBoolean("copyCode", true)
            "fetchemail" -> extras.putBoolean("shareEmail", true)
            "fetchphone" -> extras.putBoolean("sharePhoneNumber", true)
        }
        val id = Constants.CONSTANT_NOTIFICATION_ID
        val notification = StandardCreativeNotificationBuilder(
            context, StandardCreative(data), id, AiqNotificationManager.getInstance(context), extras
        ).build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }

    /** The page's first item image becomes the big image; buttons ask NJIS for the pages around. */
    private fun addFrameContent(page: JSONObject) {
        page.optJSONArray(type)?.optJSONObject(0)?.optString("image")?.takeIf { it.isNotEmpty() }
            ?.let { page.put("bigImageUrl", it) }
        if (carousel?.optJSONArray(type)?.length() == 1) return
        val pos = page.optInt("pos")
        val actions = page.optJSONArray("actions") ?: JSONArray()
        actions.put(JSONObject().put("id", "prev").put("text", "Prev").put("deepLink", "notify://prev?pos=${pos - 1}"))
        actions.put(JSONObject().put("id", "next").put("text", "Next").put("deepLink", "notify://next?pos=${pos + 1}"))
        page.put("actions", actions)
    }
}
