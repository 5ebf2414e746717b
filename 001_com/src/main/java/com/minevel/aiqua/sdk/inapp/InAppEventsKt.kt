/*
 * Sends in-app message analytics events and handles a tap that opens a deep link. Each log
 * function builds a JSON payload around the notification id, adds optional fields only when they
 * are set, and passes it to EventTracker; a negative id sends nothing, and JSON errors are only
 * logged. showCampaign clears the notification, logs a click, then opens the link.
 */
package com.minevel.aiqua.sdk.inapp

import android.content.Context
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.inapp.model.Badge
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.precondition.PreconditionException
import com.minevel.aiqua.sdk.inapp.ui.BadgePosition
import com.minevel.common.MinevelLogger
import org.json.JSONException
import org.json.JSONObject

internal fun logInAppEvent(
    context: Context,
    eventName: String,
    notificationId: Long,
    type: Int? = null
) {
    // Negative ids, such as the -1 that Campaign.parse stores when the key is absent, mark
    // messages that are not tracked, so no event is sent.
    if (notificationId < 0) {
        return
    }
    try {
        val json = JSONObject()
        json.put("notificationId", notificationId)
        type?.let { json.put("type", it) }
        EventTracker.get(context).track(eventName, json)
    } catch (e: JSONException) {
        MinevelLogger.Loggers.d(e, "Log JSONException")
    }
}

internal fun logInAppClosed(context: Context, notificationId: Long) {
    if (notificationId < 0)
        return
    try {
        val json = JSONObject()
        json.put("notificationId", notificationId)
        EventTracker.get(context).track("qg_inapp_closed", json)
    } catch (e: JSONException) {
        MinevelLogger.Loggers.d(e, "Log qg_inapp_closed failed.")
    }
}

internal fun logInAppToggled(context: Context, notificationId: Long, state: String) {
    if (notificationId < 0)
        return
    try {
        val json = JSONObject()
        json.put("notificationId", notificationId)
        json.put("state", state)
        EventTracker.get(context).track("qg_inapp_toggled", json)
    } catch (e: JSONException) {
        MinevelLogger.Loggers.d(e, "Log qg_inapp_toggled failed.")
    }
}

internal fun logInAppClicked(
    context: Context,
    notificationId: Long,
    actionId: Int?,
    qgTag: String?
) {
    if (notificationId < 0)
        return
    try {
        val json = JSONObject().apply {
            put("notificationId", notificationId)
            // A null or empty tag is left out, and actionId is added only when non-null;
            // showCampaign always passes a null actionId.
            if (!qgTag.isNullOrEmpty())
                put("qgTag", qgTag)
            actionId?.let { put("actionId", it) }
        }
        EventTracker.get(context).track("qg_inapp_clicked", json)
    } catch (e: JSONException) {
        MinevelLogger.Loggers.d(e, "Log qg_inapp_clicked failed.")
    }
}

@JvmSynthetic
internal fun showCampaign(context: Context, campaign: InAppContent) {
    // Without a deep link nothing happens: the notification is not cleared and no click is logged.
    if (campaign.deepLink.isEmpty())
        return
    val notificationId = campaign.notificationId
    val deepLink = campaign.deepLink
    val qgTag = campaign.qgTag
    val bundle = campaign.qgPayload?.let { qgPayload ->
        val payload = HashMap<String, Any?>()
        qgPayload.keys.forEach { payload[it] = qgPayload[it] }
        try {
            // If conversion fails, the bundle becomes null and the deep link still opens, just
            // without extras.
            SdkUtils.convertToBundle(payload)
        } catch (e: PreconditionException) {
            MinevelLogger.Loggers.e(e, "Log displayDeepLink convertToBundle failed.")
            null
        }
    }
    SdkUtils.clearNotification(context, notificationId)
    logInAppClicked(context, notificationId, null, qgTag)
    SdkUtils.displayDeepLink(context, deepLink, bundle)
}

/**
 * A null badge, or any align other than the two known values, falls back to LEFT; for example
 * "topRight" gives RIGHT but "bottomRight" gives LEFT.
 */
@JvmSynthetic
internal fun Badge?.parseBadgePosition(): BadgePosition = when (this?.align) {
    "topLeft" -> BadgePosition.LEFT
    "topRight" -> BadgePosition.RIGHT
    else -> BadgePosition.LEFT
}

internal val InAppContent.isBadgeDeepLink: Boolean
    /**
     * True only when the message closes on collapse and a badge exists with asDeepLink set; a null
     * badge gives false.
     */
    @JvmSynthetic get() = killOnCollapse && badge?.asDeepLink == true
