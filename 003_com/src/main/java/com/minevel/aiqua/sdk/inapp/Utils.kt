/*
 * Top-level helpers for in-app campaigns: logging analytics events through Coordinator, opening a
 * campaign's deep link, and reading badge settings. Each event body is a JSON object keyed by
 * notificationId. Each logging helper skips negative ids and logs, rather than throws, a
 * JSONException. displayDeepLink copies the campaign payload into a bundle, records and logs the
 * click, then starts the activity.
 */
package com.minevel.aiqua.sdk.inapp

import android.content.Context
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.inapp.model.Badge
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.precondition.IllegalSchemaException
import com.minevel.aiqua.sdk.inapp.ui.Direction
import com.minevel.common.MinevelLogger.Loggers
import org.json.JSONException
import org.json.JSONObject

/**
 * Generic logger for a caller-named event. type is added only when it is non-null.
 */
fun logInAppEvent(
    context: Context,
    eventName: String,
    notificationId: Long,
    type: Int? = null
) {
    try {
        // A negative notificationId means no event is sent at all.
        if (notificationId < 0) {
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("notificationId", notificationId)
        type?.let { jsonObject.put("type", type) }
        Coordinator.getInstance(context).logEvent(eventName, jsonObject)
    } catch (e: JSONException) {
        Loggers.d(e, "Log JSONException")
    }
}

fun logCloseEvent(context: Context, notificationId: Long) {
    try {
        if (notificationId < 0) {
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("notificationId", notificationId)
        Coordinator.getInstance(context).logEvent("qg_inapp_closed", jsonObject)
    } catch (e: JSONException) {
        Loggers.d(e, "Log qg_inapp_closed failed.")
    }
}

fun logToggleEvent(context: Context, notificationId: Long, state: String) {
    try {
        if (notificationId < 0) {
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("notificationId", notificationId)
        jsonObject.put("state", state)
        Coordinator.getInstance(context).logEvent("qg_inapp_toggled", jsonObject)
    } catch (e: JSONException) {
        Loggers.d(e, "Log qg_inapp_toggled failed.")
    }
}

fun logClickEvent(context: Context, notificationId: Long, actionId: Int? = null, qgTag: String? = null) {
    try {
        if (notificationId < 0) {
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("notificationId", notificationId)
        // A null or empty tag is left out of the event body.
        if (!qgTag.isNullOrEmpty()) {
            jsonObject.put("qgTag", qgTag)
        }
        actionId?.let { jsonObject.put("actionId", actionId) }
        Coordinator.getInstance(context).logEvent("qg_inapp_clicked", jsonObject)
    } catch (e: JSONException) {
        Loggers.d(e, "Log qg_inapp_clicked failed.")
    }
}

fun displayDeepLink(context: Context, campaign: InAppContent) {
    if (campaign.deepLink.isEmpty()) return
    val id = campaign.notificationId
    val deepLink = campaign.deepLink
    val qgTag = campaign.qgTag
    // Copies each payload key and its value into a HashMap, which is what convertToBundle
    // receives.
    val payload = campaign.qgPayload?.let { payload ->
        HashMap<String, Any?>().apply {
            payload.keys.map { key ->
                put(key, payload[key])
            }
        }
    }
    // If the payload fails schema conversion, the deep link still opens, just without extras.
    val bundle = try {
        payload?.let { Utility.convertToBundle(it) }
    } catch (e: IllegalSchemaException) {
        Loggers.e(e, "Log displayDeepLink convertToBundle failed.")
        null
    }
    // The click is recorded and logged before the activity starts, with no actionId.
    Utility.setLastNotificationClicked(context, id)
    logClickEvent(context, notificationId = id, qgTag = qgTag)
    Utility.startActivityByDeepLink(context, deepLink, bundle)
}

/**
 * Only "topRight" maps to RIGHT. A null badge or any other align value, including "topLeft", gives
 * LEFT.
 */
fun getDirectionFromPayload(badge: Badge?): Direction {
    if (badge == null) return Direction.LEFT
    return when (badge.align) {
        "topLeft" -> Direction.LEFT
        "topRight" -> Direction.RIGHT
        else -> Direction.LEFT
    }
}

/**
 * True only when killOnCollapse is set and the badge exists with asDeepLink true. A null badge
 * gives false.
 */
fun isBadgeDeepLink(campaign: InAppContent): Boolean {
    return campaign.killOnCollapse && (campaign.badge?.asDeepLink == true)
}
