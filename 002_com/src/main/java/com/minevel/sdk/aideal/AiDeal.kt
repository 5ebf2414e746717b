package com.minevel.sdk.aideal

import android.app.Activity
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment

/**
 * AiDeal
 */
interface AiDeal {
    /**
     * Set whether AiDeal allows data collection by MinevelSDK
     */
    fun setDataCollection(enabled: Boolean)

    /**
     * Start logging AiDeal events in the given WebView.
     *
     * @param webView The webview where AiDeal events will be logged. Must be set with javascript enable
     */
    fun startLogging(webView: WebView)

    /**
     * Start logging AiDeal events in the activity with specified attributes.
     *
     * @param activity The activity where AiDeal events will be logged.
     * @param attributes The attributes associated with this activity.
     */
    fun startLogging(activity: Activity, attributes: Attributes)

    /**
     * Start logging AiDeal events in the fragment with specified attributes.
     *
     * @param fragment The fragment where AiDeal events will be logged.
     * @param attributes The attributes associated with this fragment.
     */
    fun startLogging(fragment: Fragment, attributes: Attributes)

    /**
     * Start logging AiDeal events in the fragment with specified attributes.
     *
     * @param fragment The fragment where AiDeal events will be logged.
     * @param attributes The attributes associated with this fragment.
     */
    fun startLogging(fragment: android.app.Fragment, attributes: Attributes)

    /**
     * Start logging AiDeal events in the activity with specified attributes.
     *
     * @param activity The activity where AiDeal events will be logged.
     * @param attributes The attributes associated with this activity.
     * @param scrollableView The view that is scrollable in the Activity.
     */
    fun startLogging(activity: Activity, scrollableView: View, attributes: Attributes)

    /**
     * Start logging AiDeal events in the fragment with specified attributes.
     *
     * @param fragment The fragment where AiDeal events will be logged.
     * @param attributes The attributes associated with this fragment.
     * @param scrollableView The view that is scrollable in the Fragment.
     */
    fun startLogging(fragment: Fragment, scrollableView: View, attributes: Attributes)

    /**
     * Start logging AiDeal events in the fragment with specified attributes.
     *
     * @param fragment The fragment where AiDeal events will be logged.
     * @param attributes The attributes associated with this fragment.
     * @param scrollableView The view that is scrollable in the Fragment.
     */
    fun startLogging(fragment: android.app.Fragment, scrollableView: View, attributes: Attributes)

    /**
     * Stop logging AiDeal events in the given WebView.
     *
     * @param webView The webview where AiDeal events will be logged.
     */
    fun stopLogging(webView: WebView)

    /**
     * Stop this activity logging its AiDeal events.
     *
     * @param activity The activity to be stopped.
     */
    fun stopLogging(activity: Activity)

    /**
     * Stop this fragment logging its AiDeal events.
     *
     * @param fragment The fragment to be stopped.
     */
    fun stopLogging(fragment: Fragment)

    /**
     * Stop this fragment logging its AiDeal events.
     *
     * @param fragment The fragment to be stopped.
     */
    fun stopLogging(fragment: android.app.Fragment)

    /**
     * Log the action associated with this activity/fragment/webView.
     *
     * @param action The action you want to log
     */
    fun logAction(action: Action)
}
