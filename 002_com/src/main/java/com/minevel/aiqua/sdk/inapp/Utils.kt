/*
 * Holds helpers for in-app campaigns. Two of them report toggle and click events through QG, and
 * displayDeepLink tracks the notification, reports the click and opens the campaign's deep link.
 * The other two read badge settings to pick a direction and to decide whether the badge acts as a
 * deep link. Both event helpers skip negative notification ids and only log a JSONException.
 */
package com.minevel.aiqua.sdk.inapp

import android.content.Context
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.inapp.model.Badge
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.ui.Direction
import com.syleza.sdk.QG
import org.json.JSONException
import org.json.JSONObject

const val LOG_TAG = "InAppUtils"

fun logToggleEvent(context: Context, notificationId: Long, state: String) {
  // skip invalid notification id
  if (notificationId < 0) {
    return
  }
  try {
    // The event carries the id and the given state string.
    JSONObject().apply { put("notificationId", notificationId) }
      .apply { put("state", state) }
      .also { QG.getInstance(context).logEvent("qg_inapp_toggled", it) }
  } catch (e: JSONException) {
    SdkUtils.log(e, LOG_TAG, "Log qg_inapp_toggled failed.")
  }
}

fun logClickEvent(context: Context, notificationId: Long, qgTag: String) {
  // skip invalid notification id
  if (notificationId < 0) {
    return
  }
  try {
    JSONObject().apply { put("notificationId", notificationId) }
      .apply { if (qgTag.isNotEmpty()) put("qgTag", qgTag) }
      .also { QG.getInstance(context).logEvent("qg_inapp_clicked", it) }
  } catch (e: JSONException) {
    SdkUtils.log(e, LOG_TAG, "Log qg_inapp_clicked failed.")
  }
}

fun displayDeepLink(context: Context, campaign: InAppContent) {
  val notificationId = campaign.notificationId
  val deepLink = campaign.deepLink
  val qgTag = campaign.qgTag
  val qgPayload = campaign.qgPayload

  // Payload keys become Strings before bundling, and a null payload gives a null bundle.
  val bundle =
    qgPayload
      ?.entries
      ?.associate { it.key.toString() to it.value }
      ?.let { SdkUtils.toBundle(it) }

  // Track
  SdkUtils.trackNotification(context, notificationId)

  // Log click event
  if (deepLink.isNotEmpty()) {
    logClickEvent(context, notificationId, qgTag)
  }

  // Open deep link
  SdkUtils.openDeepLink(context, deepLink, bundle)
}

fun getDirectionFromPayload(badge: Badge?): Direction {
  if (badge == null) {
    return Direction.LEFT
  }
  // Only "topRight" gives RIGHT, and every other value, including "topLeft", gives LEFT.
  return when (badge.align) {
    "topLeft" -> {
      Direction.LEFT
    }
    "topRight" -> {
      Direction.RIGHT
    }
    else -> {
      Direction.LEFT
    }
  }
}

fun isBadgeDeepLink(campaign: InAppContent): Boolean {
  val killOnCollapse = campaign.killOnCollapse
  val badge = campaign.badge ?: return false
  val asDeepLink = badge.asDeepLink
  // Both flags must be true, and a campaign without a badge never counts.
  return killOnCollapse && asDeepLink
}
