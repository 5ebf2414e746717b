package com.minevel.aiqua.sdk.inapp.ui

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
import com.minevel.common.MinevelLogger.Loggers
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Hosts the shared creative web view of an InApp campaign, with an optional overlay behind it.
 */
internal class InAppContainer constructor(
    context: Context,
    private val creativeStudioHost: String,
    private val inAppContent: InAppContent,
    private val actionListener: InAppManager.CloseListener?,
) : FrameLayout(context) {

    /**
     * The reference is static and weak, so a later container can pick up the same web view while
     * the view tree keeps it alive. It is cleared on exit, on replacement and in destroy2.
     */
    companion object {
        /**
         * Shared web view, reused by the next container when it shows the same content.
         */
        private var sharedWebViewRef: WeakReference<InAppCreativeWebView>? = null
    }

    private val webViewCallback = object : InAppCreativeWebView.Callback {
        override fun onStart(view: InAppCreativeWebView) {
            Loggers.d("onStart: %s", view)
            overlayView?.let {
                if (it.visibility != View.VISIBLE) {
                    it.visibility = View.VISIBLE
                }
            }
            sharedWebViewRef?.get()?.let {
                if (it.visibility != View.VISIBLE) {
                    it.visibility = View.VISIBLE
                }
                // Focus is requested only with an overlay, matching where the back-key listener is
                // installed.
                if (inAppContent.showOverlay) {
                    it.requestFocus()
                }
            }
            actionListener?.onOpened()
        }

        override fun onExit(
            view: InAppCreativeWebView,
            error: InAppManager.CampaignError?,
            errorProperties: Map<String, Any>?
        ) {
            Loggers.d("onExit: %s, %s, %s", view, error, errorProperties)
            // remove the view from the container but not to destroy it
            (view.parent as? ViewGroup)?.removeView(view)
            // Only the current shared web view reports onClosed. A web view that was already
            // replaced is just detached without notifying the listener.
            if (view == sharedWebViewRef?.get()) {
                // release the weak reference to it
                sharedWebViewRef = null
                actionListener?.onClosed(error, errorProperties)
            }
        }

        override fun onShowCustomView2(
            view: InAppCreativeWebView,
            customView: View?,
            callback: WebChromeClient.CustomViewCallback?,
        ) {
            // new view setting and related classes should be aligned with onHideCustomView2 below.
            if (view == sharedWebViewRef?.get()) {
                Loggers.d("show custom view: %s", customView)
                (customView?.parent as? ViewGroup)?.removeView(customView)
                // A view can have only one parent, so it is detached first; otherwise addView
                // throws IllegalStateException.
                addView(customView)
                this@InAppContainer.customView = customView
                this@InAppContainer.customViewCallback = callback
            }
        }

        override fun onHideCustomView2(view: InAppCreativeWebView) {
            if (view == sharedWebViewRef?.get()) {
                Loggers.d("hide custom view: %s", customView)
                (customView?.parent as? ViewGroup)?.removeView(customView)
                customView = null
                customViewCallback = null
            }
        }
    }

    private var overlayView: View? = null

    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    init {
        if (inAppContent.creativeStudio == null) {
            Loggers.d("init but no creative studio: %s, %s, %s", creativeStudioHost, inAppContent, actionListener)
        } else {
            val webView: InAppCreativeWebView
            val oldWebView = sharedWebViewRef?.get()
            if (oldWebView == null) {
                Loggers.d("init (new): %s, %s, %s, %s", creativeStudioHost, inAppContent, actionListener, context)
                // use the application context; the base context is swapped in once attached
                webView = InAppCreativeWebView(MutableContextWrapper(context.applicationContext))
                sharedWebViewRef = WeakReference(webView)  // save a reference
            } else {
                (oldWebView.parent as? ViewGroup)?.removeView(oldWebView)  // remove from parent first
                // For the same campaign content, shows the old web view.
                // For a different campaign, destroys old web view and creates a new one.
                webView = if (InAppContent.InAppCampaignUtil.isSameContent(inAppContent, oldWebView.getInAppContent())) {
                    Loggers.d("init (reuse): %s, %s, %s, %s", creativeStudioHost, inAppContent, actionListener, context)
                    oldWebView
                } else {
                    Loggers.d("init (remove and new): %s, %s, %s, %s", creativeStudioHost, inAppContent, actionListener, context)
                    // The old web view is destroyed before its replacement is created. The
                    // replacement also starts on the application context until attach.
                    oldWebView.destroy()
                    InAppCreativeWebView(MutableContextWrapper(context.applicationContext)).also {
                        sharedWebViewRef = WeakReference(it)
                    }
                }
            }

            // keep focus and able to intercept the back key
            webView.isFocusable = true
            webView.isFocusableInTouchMode = true
            webView.setCallback(webViewCallback)
            if (inAppContent.showOverlay) {
                webView.hasOverlay = true
                View(this.context).apply {
                    // add a semi-transparent background (50% => 0x80) which shows there is such overlay layer behind the UI
                    setBackgroundColor(Color.argb(0x80, 0x00, 0x00, 0x00))
                    setOnClickListener { onOverlayClicked(it) }
                }.also {
                    webView.setOnKeyListener { _, keyCode, event ->
                        onKeyPressed(webView, keyCode, event)
                    }
                    overlayView = it
                    // The overlay is added before the web view, so FrameLayout draws it
                    // underneath.
                    addView(it)
                }
            } else {
                webView.hasOverlay = false
                (overlayView?.parent as? ViewGroup)?.removeView(overlayView)
                overlayView = null
                // Without an overlay the web view gives up focus and its key listener, so the back
                // key reaches the host screen.
                webView.clearFocus()
                webView.setOnKeyListener(null)
            }
            addView(webView)
            if (webView.loadContent(inAppContent, creativeStudioHost)) {
                // hide them until the web view reports the start of the content
                overlayView?.visibility = View.INVISIBLE
                webView.visibility = View.INVISIBLE
            } else if (inAppContent.showOverlay) {
                // otherwise match the overlay to the web view's current visibility
                overlayView?.visibility = webView.visibility
                if (webView.visibility == View.VISIBLE) {
                    webView.requestFocus()
                }
            }
        }
    }

    private fun onOverlayClicked(view: View?) {
        // do nothing; consume clicks so they do not reach the views below the overlay
    }

    private fun onKeyPressed(webView: InAppCreativeWebView, keyCode: Int, event: KeyEvent): Boolean {
        // Only ACTION_DOWN is consumed, so destroy runs once per press. The matching ACTION_UP is
        // passed on.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // immediately intercept the back key and destroy the web view
            Loggers.d("back pressed: %d, %s", keyCode, event)
            webView.destroy()
            true
        } else {
            false
        }
    }

    private fun updateWebViewBaseContext() {
        // Checked again because the posted runnable may run after the container has already
        // detached.
        if (isAttachedToWindow) {
            (sharedWebViewRef?.get()?.context as? MutableContextWrapper)?.setBaseContext(context)
        }
    }

    private fun onApplyInsets(view: View, insets: WindowInsets): WindowInsets? {
        sharedWebViewRef?.get()?.let { webView ->
            if (insets.isVisible(WindowInsets.Type.ime())) {
                // IME (keyboard) is showing
                val imeHeight = insets.getInsets(WindowInsets.Type.ime()).let { imeInsets ->
                    abs(imeInsets.bottom - imeInsets.top)
                }
                val statusBarHeight = if (insets.isVisible(WindowInsets.Type.statusBars())) {
                    insets.getInsets(WindowInsets.Type.statusBars()).let {
                        abs(it.bottom - it.top)
                    }
                } else {
                    0
                }
                val navigationBarHeight = if (insets.isVisible(WindowInsets.Type.navigationBars())) {
                    insets.getInsets(WindowInsets.Type.navigationBars()).let {
                        abs(it.bottom - it.top)
                    }
                } else {
                    0
                }
                // only adjust the height if the space without the system bars is larger than the IME
                val availableHeight = rootView.measuredHeight - statusBarHeight - navigationBarHeight
                if (availableHeight > imeHeight) {
                    // Reassigning layoutParams requests a new layout with the new height.
                    webView.layoutParams = webView.layoutParams.apply {
                        Loggers.d("ime visible: %d, %d, %d, %d", availableHeight, statusBarHeight, navigationBarHeight, imeHeight)
                        height = availableHeight - imeHeight
                    }
                } else {
                    Loggers.d("ime visible (not enough space): %d, %d, %d, %d", availableHeight, statusBarHeight, navigationBarHeight, imeHeight)
                }
            } else {
                // hide the IME
                Loggers.d("ime invisible")
                webView.layoutParams = webView.layoutParams.apply {
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }
        }
        // let the root view apply the insets too, falling back to the given insets
        return rootView?.onApplyWindowInsets(insets) ?: insets
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This is posted so the base context is switched only after attaching has completed.
        post {
            // point the shared web view at this window's context
            updateWebViewBaseContext()
        }
        // WindowInsets.Type needs API 30 (R), so older devices get no IME resizing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        rootView?.setOnApplyWindowInsetsListener { v, insets -> onApplyInsets(v, insets) }
    }

    override fun onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootView?.setOnApplyWindowInsetsListener(null)  // clear the listener
        }
        super.onDetachedFromWindow()

        (customView?.parent as? ViewGroup)?.let {
            Loggers.d("detached and remove custom view")
            it.removeView(customView)
            // This tells WebChromeClient the custom view is gone, so the page can leave its
            // fullscreen state.
            customViewCallback?.onCustomViewHidden()
        }
        customView = null
        customViewCallback = null
    }

    /**
     * The shared reference is cleared in finally even if arrangeDestroy throws. The next container
     * then builds a new web view instead of reusing this one.
     */
    fun destroy2(triggerOnExit: Boolean) {
        try {
            sharedWebViewRef?.get()?.let {
                it.arrangeDestroy(triggerOnExit)
                Loggers.d("destroy: %b", triggerOnExit)
            }
        } catch (e: Throwable) {
            Loggers.d(e, "destroy failed")
        } finally {
            // always release the shared reference
            sharedWebViewRef = null
        }
    }
}
