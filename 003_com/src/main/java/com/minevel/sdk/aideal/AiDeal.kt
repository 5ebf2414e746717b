package com.minevel.sdk.aideal

import android.app.Activity
import android.webkit.WebView
import androidx.fragment.app.Fragment

interface AiDeal {
    /**
     * AiDeal SDK 完全自動採集方式
     *
     * @param activity 當前畫面的 Activity
     * @param attributes 當前頁面的種類、登入狀態與價格等資訊
     */
    fun startLogging(activity: Activity, attributes: Attributes)

    /**
     * Same as the Activity overload, for an AndroidX Fragment.
     */
    fun startLogging(fragment: Fragment, attributes: Attributes)

    /**
     * Separate overload for the platform android.app.Fragment, which is a different type from the
     * AndroidX Fragment.
     */
    fun startLogging(fragment: android.app.Fragment, attributes: Attributes)

    /**
     * AiDeal SDK 完全自動採集方式
     *
     * ScrollableView 版本適用列表型態的畫面
     *
     * @param activity 當前畫面的 Activity
     * @param scrollableView 要監聽滑動事件的 View
     * @param attributes 當前頁面的種類、登入狀態與價格等資訊
     */
    fun startLogging(activity: Activity, scrollableView: android.view.View, attributes: Attributes)

    /**
     * Scrollable-view variant for an AndroidX Fragment.
     */
    fun startLogging(fragment: Fragment, scrollableView: android.view.View, attributes: Attributes)

    /**
     * Scrollable-view variant for a platform android.app.Fragment.
     */
    fun startLogging(fragment: android.app.Fragment, scrollableView: android.view.View, attributes: Attributes)

    /**
     * AiDeal SDK WebView 完全自動採集方式
     *
     * @param webView 需要被監聽的 webview
     */
    fun startLogging(webView: WebView)

    /**
     * 設定是否允許資料採集
     *
     * @param enabled 是否授權資料採集
     */
    fun setDataCollection(enabled: Boolean)

    /**
     * 停止採集
     *
     * @param activity 要停止監聽的 activity
     */
    fun stopLogging(activity: Activity)

    /**
     * Stops logging started with the AndroidX Fragment overloads.
     */
    fun stopLogging(fragment: Fragment)

    /**
     * Stops logging started with the platform Fragment overloads.
     */
    fun stopLogging(fragment: android.app.Fragment)

    /**
     * 停止採集
     *
     * @param webView 要停止監聽的 webView
     */
    fun stopLogging(webView: WebView)

    /**
     * 記錄自訂事件
     *
     * @param action 要記錄的事件
     */
    fun logAction(action: Action)
}
