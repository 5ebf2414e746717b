/*
 * Top-level helpers for in-app campaigns, exposed to Java as static methods of InAppUtils. The
 * logging functions send events to EventTracker as JSON objects keyed by notification id, and they
 * log any JSONException instead of throwing it. displayDeepLink turns the campaign params into a
 * bundle, marks the campaign displayed, logs a click and then opens the link. The remaining
 * functions map badge settings to a position and visibility, decide whether edge-to-edge layout
 * applies from platform level, target SDK and theme, and set a view's vertical margins from window
 * insets.
 */
@file:JvmName("InAppUtils")

package com.minevel.aiqua.sdk.inapp

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.minevel.aiqua.sdk.DeepLinkUtils
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.inapp.model.Badge
import com.minevel.aiqua.sdk.inapp.model.Campaign
import com.minevel.aiqua.sdk.inapp.precondition.PreconditionException
import com.minevel.aiqua.sdk.inapp.ui.BadgePosition
import com.minevel.common.MinevelLogger
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

private const val EVENT_INAPP_CLICKED = "qg_inapp_clicked"
private const val EVENT_INAPP_CLOSED = "qg_inapp_closed"
private const val EVENT_INAPP_TOGGLED = "qg_inapp_toggled"

/**
 * A null type leaves the key out of the payload entirely rather than writing a JSON null.
 */
fun logInAppEvent(context: Context, eventName: String, notificationId: Long, type: Int? = null) {
    // A negative notification id returns before any event is built; every logging function here
    // opens with the same guard.
    if (notificationId < 0) {
        return
    }

    try {
        val data = JSONObject()
        data.put("notificationId", notificationId)
        type?.let { data.put("type", it) }
        EventTracker.getInstance(context).logEvent(eventName, data)
    } catch (e: JSONException) {
        MinevelLogger.d(e, "Log JSONException")
    }
}

fun logInAppClosed(context: Context, notificationId: Long) {
    if (notificationId < 0) {
        return
    }

    try {
        val data = JSONObject()
        data.put("notificationId", notificationId)
        EventTracker.getInstance(context).logEvent(EVENT_INAPP_CLOSED, data)
    } catch (e: JSONException) {
        MinevelLogger.d(e, "Log $EVENT_INAPP_CLOSED failed.")
    }
}

fun logInAppToggled(context: Context, notificationId: Long, state: String) {
    if (notificationId < 0) {
        return
    }

    try {
        val data = JSONObject()
        data.put("notificationId", notificationId)
        data.put("state", state)
        EventTracker.getInstance(context).logEvent(EVENT_INAPP_TOGGLED, data)
    } catch (e: JSONException) {
        MinevelLogger.d(e, "Log $EVENT_INAPP_TOGGLED failed.")
    }
}

fun logInAppClicked(context: Context, notificationId: Long, actionId: Int?, qgTag: String?) {
    if (notificationId < 0) {
        return
    }

    try {
        val data = JSONObject()
        data.put("notificationId", notificationId)
        // A null or empty tag and a null actionId are both omitted, so a click payload may hold
        // only notificationId.
        if (!qgTag.isNullOrEmpty()) {
            data.put("qgTag", qgTag)
        }
        actionId?.let { data.put("actionId", it) }
        EventTracker.getInstance(context).logEvent(EVENT_INAPP_CLICKED, data)
    } catch (e: JSONException) {
        MinevelLogger.d(e, "Log $EVENT_INAPP_CLICKED failed.")
    }
}

fun displayDeepLink(context: Context, campaign: Campaign) {
    // An empty deep link returns before the campaign is marked or a click is logged.
    if (campaign.deepLink.isEmpty()) {
        return
    }

    val notificationId = campaign.notificationId
    val deepLink = campaign.deepLink
    val qgTag = campaign.qgTag

    // A null campaign.params, or a conversion that throws PreconditionException, leaves params
    // null, and the link is still opened without extras.
    val params = campaign.params?.let {
        val params = HashMap<String, Any?>()
        for (key in it.keys) {
            params[key] = it[key]
        }
        try {
            DeepLinkUtils.convertToBundle(params)
        } catch (e: PreconditionException) {
            MinevelLogger.e(e, "Log displayDeepLink convertToBundle failed.")
            null
        }
    }

    // The campaign is marked displayed and a click with a null actionId is logged before openUrl
    // runs.
    DeepLinkUtils.markDisplayed(context, notificationId)
    logInAppClicked(context, notificationId, null, qgTag)
    DeepLinkUtils.openUrl(context, deepLink, params)
}

fun toBadgePosition(badge: Badge?): BadgePosition {
    if (badge == null) {
        return BadgePosition.LEFT
    }

    // Any value other than "topRight", including unknown strings, falls back to LEFT, the same
    // result as a null badge.
    return when (badge.position) {
        "topLeft" -> BadgePosition.LEFT
        "topRight" -> BadgePosition.RIGHT
        else -> BadgePosition.LEFT
    }
}

fun hasVisibleBadge(campaign: Campaign): Boolean {
    // Both the campaign's showBadge flag and badge.visible must be true; a null badge counts as
    // not visible.
    if (campaign.showBadge && campaign.badge?.visible == true) {
        return true
    }

    return false
}

/**
 * Returns true when edge-to-edge layout applies to the app: both the device and the app's
 * target SDK are at least 35 and, below 36, the theme does not set
 * `windowOptOutEdgeToEdgeEnforcement`.
 */
fun isEdgeToEdgeOptedOut(context: Context): Boolean {
    // device or target SDK below 35
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM ||
        DeepLinkUtils.getTargetSdkVersion(context) < Build.VERSION_CODES.VANILLA_ICE_CREAM
    ) {
        // For example, a device on 35 running an app that targets 34 returns false here.
        return false
    }

    // When both levels are 36 or above, the theme attribute is never consulted.
    if (Build.VERSION.SDK_INT >= 36 &&
        DeepLinkUtils.getTargetSdkVersion(context) >= 36
    ) {
        return true
    }

    // The attribute is looked up by name at runtime, and 0 means the platform does not define it.
    val identifier = context.resources.getIdentifier("windowOptOutEdgeToEdgeEnforcement", "attr", "android")
    if (identifier != 0) {
        val outValue = TypedValue()
        if (context.theme.resolveAttribute(identifier, outValue, true)) {
            // A resolved value of 0 means the opt-out is false, so edge-to-edge applies; any
            // nonzero value returns false.
            return outValue.data == 0
        }
        // attribute not set in the theme
        return true
    }

    // attribute not known on this platform
    return true
}

/**
 * Sets the top and bottom margins of [view] from the status bar (or the showing action bar)
 * and the navigation bar insets of [rootView].
 *
 * @param rootView The root view of the in-app view.
 * @param view The view to be adjusted.
 */
fun adjustVerticalMargins(rootView: View?, view: View?, context: Context) {
    if (rootView == null || view == null) {
        MinevelLogger.d("adjusting vertical margins (insets) for in-apps but invalid views: %s, %s", rootView, view)
        return
    }
    MinevelLogger.d("adjusting vertical margins (insets) for in-apps: %s, %s", rootView, view)

    var topMarginValue = 0
    var bottomMarginValue = 0
    // If the root view has no insets yet, the margins are left unchanged.
    ViewCompat.getRootWindowInsets(rootView)?.let { insets ->
        val topBar = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        val actionBarHeight = getActionBarHeight(context)
        // A showing action bar's height replaces the status bar inset rather than adding to it; a
        // 168 px bar with a 63 px status bar gives a top margin of 168.
        topMarginValue = if (actionBarHeight > 0) actionBarHeight else topBar
        bottomMarginValue = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

        // The layout params must be MarginLayoutParams, otherwise this cast throws
        // ClassCastException.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        // Returning early when the margins already match avoids reassigning layoutParams, which
        // would request a new layout.
        if (params.topMargin == topMarginValue && params.bottomMargin == bottomMarginValue) {
            // no need to adjust the margins
            return
        }
        params.topMargin = topMarginValue
        params.bottomMargin = bottomMarginValue
        view.layoutParams = params
    }
}

/**
 * The AppCompat support action bar is checked first, then the platform action bar; an absent or
 * hidden bar, or a non-Activity context, gives 0.
 */
private fun getActionBarHeight(context: Context): Int {
    if (context is AppCompatActivity) {
        context.supportActionBar?.let { actionBar ->
            if (actionBar.isShowing) {
                return actionBar.height
            }
        }
    }

    if (context is Activity) {
        context.actionBar?.let { actionBar ->
            if (actionBar.isShowing) {
                return actionBar.height
            }
        }
    }

    return 0
}
