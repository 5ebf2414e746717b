/*
 * Shows an in-app creative in a web view inside this FrameLayout, keeping one web view in a static
 * weak reference so a later layout can reuse it when the content matches. Otherwise the old web
 * view is destroyed and a new one is built on the application context. The init block picks the
 * web view, attaches the shared callback, optionally adds a dimming overlay with back-key
 * handling, then starts loading. The callback reveals the views when loading starts, reports
 * closing only for the current web view and hosts full-screen custom views. Attaching points the
 * web view's context at this layout and, on API 30 and above, shrinks it above the keyboard;
 * detaching undoes both.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger
import java.lang.ref.WeakReference
import kotlin.math.abs

@SuppressLint("ViewConstructor")
class CreativeStudioLayout(
    context: Context,
    private val creativeStudioHost: String,
    private val inAppContent: InAppContent,
    private val actionListener: InAppManager.InAppActionListener? = null
) :
    FrameLayout(context) {

    /**
     * Because it lives in the companion, the reference outlives any one layout: init reads it,
     * while onExit, destroy(Boolean) and the replacement branch clear or replace it.
     */
    companion object {
        // The web view is shared between layouts so that it can be reused for the same content
        private var webViewRef: WeakReference<CreativeStudioWebView>? = null
    }

    private var overlay: View? = null
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Every handler except onStart first compares the sender with the current web view, so events
     * from a replaced web view never touch this layout's state or listener.
     */
    private val callback = object : CreativeStudioWebView.WebViewCallback() {
        override fun onStart(view: CreativeStudioWebView) {
            MinevelLogger.d("onStart: %s", view)
            overlay?.run {
                // Undoes the INVISIBLE set in init when load returned true.
                if (visibility != View.VISIBLE) visibility = View.VISIBLE
            }
            webViewRef?.get()?.run {
                if (visibility != View.VISIBLE) visibility = View.VISIBLE
                // Focus lets the back-key listener set up in init receive key events.
                if (this@CreativeStudioLayout.inAppContent.showOverlay) requestFocus()
            }
            actionListener?.onCampaignDisplayed()
        }

        override fun onExit(
            view: CreativeStudioWebView,
            error: InAppManager.InAppError?,
            errorProperties: Map<String, String>?
        ) {
            MinevelLogger.d("onExit: %s, %s, %s", view, error, errorProperties)
            (view.parent as? ViewGroup)?.removeView(view)
            if (view == webViewRef?.get()) {
                // The reference is cleared before notifying, so a layout created from onClosed
                // builds a new web view instead of reusing this one.
                webViewRef = null
                actionListener?.onClosed(error, errorProperties)
            }
        }

        override fun onShowCustomView2(
            view: CreativeStudioWebView,
            customView: View?,
            callback: WebChromeClient.CustomViewCallback?
        ) {
            if (view == webViewRef?.get()) {
                MinevelLogger.d("show custom view: %s", customView)
                (customView?.parent as? ViewGroup)?.removeView(customView)
                // Added last, the custom view is drawn above the overlay and the web view.
                addView(customView)
                this@CreativeStudioLayout.customView = customView
                customViewCallback = callback
            }
        }

        override fun onHideCustomView2(view: CreativeStudioWebView) {
            if (view == webViewRef?.get()) {
                MinevelLogger.d("hide custom view: %s", customView)
                (customView?.parent as? ViewGroup)?.removeView(customView)
                customView = null
                customViewCallback = null
            }
        }
    }

    init {
        if (inAppContent.creativeStudio == null) {
            MinevelLogger.d(
                "init but no creative studio: %s, %s, %s",
                creativeStudioHost, inAppContent, actionListener
            )
        } else {
            // The reused web view must leave its previous parent first, because a view can have
            // only one parent and addView would throw otherwise.
            val webView = webViewRef?.let {
                it.get()?.run {
                    (parent as? ViewGroup)?.removeView(this)

                    if (InAppContent.isSameInAppContent(this@CreativeStudioLayout.inAppContent, this.inAppContent)) {
                        MinevelLogger.d(
                            "init (reuse): %s, %s, %s, %s",
                            creativeStudioHost, inAppContent, actionListener, context
                        )
                        this
                    } else {
                        MinevelLogger.d(
                            "init (remove and new): %s, %s, %s, %s",
                            creativeStudioHost, inAppContent, actionListener, context
                        )
                        // Here destroy() resolves to the old web view's own no-argument method,
                        // not this layout's destroy(Boolean).
                        destroy()
                        // Wrapping the application context lets onAttachedToWindow swap in this
                        // layout's context later without the web view being tied to an earlier
                        // one.
                        CreativeStudioWebView(MutableContextWrapper(context.applicationContext))
                            .also { webViewRef = WeakReference(it) }
                    }
                }
            } ?: kotlin.run {
                // Reached both when no reference exists and when its web view has already been
                // collected.
                MinevelLogger.d(
                    "init (new): %s, %s, %s, %s",
                    creativeStudioHost, inAppContent, actionListener, context
                )
                CreativeStudioWebView(MutableContextWrapper(context.applicationContext))
                    .also { webViewRef = WeakReference(it) }
            }

            webView.isFocusable = true
            webView.isFocusableInTouchMode = true
            webView.callback = callback

            if (inAppContent.showOverlay) {
                webView.hasOverlay = true
                overlay = View(context).apply {
                    // Alpha 128 of 255 gives a roughly half-transparent black dim.
                    setBackgroundColor(Color.argb(128, 0, 0, 0))
                    // An empty listener still consumes taps, so they do not reach views behind the
                    // overlay.
                    setOnClickListener { }
                }
                webView.setOnKeyListener { _, keyCode, event ->
                    if (KeyEvent.KEYCODE_BACK == keyCode && event.action == KeyEvent.ACTION_DOWN) {
                        MinevelLogger.d("back pressed: %d, %s", keyCode, event)
                        // Back press ends the creative; returning true consumes the event.
                        webView.destroy()
                        true
                    } else {
                        false
                    }
                }
                addView(overlay)
            } else {
                webView.hasOverlay = false
                (overlay?.parent as? ViewGroup)?.removeView(overlay)
                overlay = null
                // A reused web view may still hold focus and a key listener from a previous layout
                // that had an overlay.
                webView.clearFocus()
                webView.setOnKeyListener(null)
            }
            // Added after the overlay, so the web view is drawn on top of it.
            addView(webView)

            // When load returns true both views stay hidden until onStart; otherwise the overlay
            // copies the web view's current visibility.
            if (webView.load(inAppContent, creativeStudioHost)) {
                overlay?.visibility = View.INVISIBLE
                webView.visibility = View.INVISIBLE
            } else if (inAppContent.showOverlay) {
                overlay?.visibility = webView.visibility
                if (webView.visibility == View.VISIBLE) webView.requestFocus()
            }
        }
    }

    /**
     * The finally block clears the reference even when arrangeDestroy throws, so the next layout
     * always builds a new web view.
     */
    fun destroy(triggerOnExit: Boolean) {
        try {
            webViewRef?.get()?.let {
                it.arrangeDestroy(triggerOnExit)
                MinevelLogger.d("destroy: %b", triggerOnExit)
            }
        } catch (e: Throwable) {
            MinevelLogger.d(e, "destroy failed")
        } finally {
            webViewRef = null
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posting defers the context swap until after attachment, and the check skips it if the
        // layout was detached before the runnable ran.
        post {
            if (this.isAttachedToWindow) {
                (webViewRef?.get()?.context as? MutableContextWrapper)?.setBaseContext(context)
            }
        }

        // WindowInsets.Type and isVisible need API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Shrink the web view above the keyboard while it is shown
        rootView?.setOnApplyWindowInsetsListener { _, insets ->
            webViewRef?.get()?.run {
                if (insets.isVisible(WindowInsets.Type.ime())) {
                    val imeInsets = insets.getInsets(WindowInsets.Type.ime())
                    // Example: root 2400, status bar 80, navigation bar 48 gives an available
                    // height of 2272; with a keyboard of 900 the web view height becomes 1372.
                    val imeHeight = abs(imeInsets.bottom - imeInsets.top)
                    val statusBarHeight = if (insets.isVisible(WindowInsets.Type.statusBars())) {
                        val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                        abs(statusBarInsets.bottom - statusBarInsets.top)
                    } else 0
                    val navigationBarHeight =
                        if (insets.isVisible(WindowInsets.Type.navigationBars())) {
                            val navigationBarInsets =
                                insets.getInsets(WindowInsets.Type.navigationBars())
                            abs(navigationBarInsets.bottom - navigationBarInsets.top)
                        } else 0
                    val availableHeight = this@CreativeStudioLayout.rootView.measuredHeight - statusBarHeight - navigationBarHeight
                    // If the keyboard is taller than the available space, the height is left
                    // unchanged.
                    if (availableHeight > imeHeight) {
                        val params = layoutParams
                        MinevelLogger.d(
                            "ime visible: %d, %d, %d, %d",
                            availableHeight, statusBarHeight, navigationBarHeight, imeHeight
                        )
                        params.height = availableHeight - imeHeight
                        // Reassigning layoutParams makes the web view lay out again at the new
                        // height.
                        layoutParams = params
                    } else {
                        MinevelLogger.d(
                            "ime visible (not enough space): %d, %d, %d, %d",
                            availableHeight, statusBarHeight, navigationBarHeight, imeHeight
                        )
                    }
                } else {
                    MinevelLogger.d("ime invisible")
                    val params = layoutParams
                    // Restores full height once the keyboard hides.
                    params.height = LayoutParams.MATCH_PARENT
                    layoutParams = params
                }
            }
            // Setting a listener replaces the root view's own inset handling, so the insets are
            // passed back to it here.
            rootView?.onApplyWindowInsets(insets) ?: insets
        }
    }

    override fun onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Removing the listener stops the root view from keeping this layout reachable after
            // detach.
            rootView?.setOnApplyWindowInsetsListener(null)
        }
        super.onDetachedFromWindow()

        (customView?.parent as? ViewGroup)?.let {
            MinevelLogger.d("detached and remove custom view")
            it.removeView(customView)
            // Tells the WebChromeClient that the full-screen view is gone, so its content can
            // leave full-screen.
            customViewCallback?.onCustomViewHidden()
        }
        customView = null
        customViewCallback = null
    }
}
