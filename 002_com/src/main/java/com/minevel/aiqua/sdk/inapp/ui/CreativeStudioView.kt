/*
 * Shows an in-app message in a web view inside a frame layout, optionally above a dimming overlay
 * that swallows clicks and lets the back key close the message. One web view is shared across
 * instances through a companion weak reference. It is reused when the content factory allows it,
 * and otherwise destroyed and replaced. The web view reports back through webCallback: start makes
 * the overlay and view visible and fires onDisplayed, exit detaches the view and fires onClosed,
 * and custom-view events add or drop a full custom view in this layout. While attached, the class
 * listens to the root view's insets and shortens the web view above the keyboard. Detaching
 * unregisters those listeners and drops any custom view.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.minevel.aiqua.sdk.InAppCallback
import com.minevel.aiqua.sdk.InAppError
import com.minevel.aiqua.sdk.inapp.InAppUtils
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger
import java.lang.ref.WeakReference

/**
 * creativeStudioHost is used only for load and logging; a null actionListener means no display or
 * close notifications are sent.
 */
internal class CreativeStudioView(
    context: Context,
    creativeStudioHost: String,
    private val inAppContent: InAppContent,
    private val actionListener: InAppCallback?
) : FrameLayout(context) {
    /**
     * Created only when showOverlay is set; its visibility tracks the web view's.
     */
    private var overlayView: View? = null
    /**
     * Kept with its callback between show and hide so that detaching can remove the custom view
     * and report it hidden.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Each handler except onStart first checks that the reporting view is still the cached one, so
     * a replaced web view cannot change this layout or notify the listener.
     */
    private val webCallback = object : CreativeStudioWebView.WebViewCallback {
        override fun onStart(view: CreativeStudioWebView) {
            MinevelLogger.Loggers.d("onStart: %s", view)
            overlayView?.takeIf { it.visibility != View.VISIBLE }
                ?.apply { visibility = View.VISIBLE }
            cachedView?.get()?.apply {
                takeIf { it.visibility != View.VISIBLE }
                    ?.apply { visibility = View.VISIBLE }

                // focus for back key
                if (this@CreativeStudioView.inAppContent.showOverlay) {
                    requestFocus()
                }
            }
            actionListener?.onDisplayed()
        }

        override fun onExit(
            view: CreativeStudioWebView,
            error: InAppError?,
            errorProperties: Map<*, *>?
        ) {
            MinevelLogger.Loggers.d("onExit: %s, %s, %s", view, error, errorProperties)
            (view.parent as? ViewGroup)?.removeView(view)
            // Only the current cached view clears the cache and reports onClosed; a stale view is
            // just removed from its parent.
            if (cachedView?.get() == view) {
                cachedView = null
                actionListener?.onClosed(error, errorProperties)
            }
        }

        override fun onShowCustomView2(
            view: CreativeStudioWebView,
            customView: View?,
            callback: WebChromeClient.CustomViewCallback?
        ) {
            if (cachedView?.get() == view) {
                MinevelLogger.Loggers.d("show custom view: %s", customView)
                (customView?.parent as? ViewGroup)?.removeView(customView)
                this@CreativeStudioView.addView(customView)
                this@CreativeStudioView.customView = customView
                this@CreativeStudioView.customViewCallback = callback
            }
        }

        override fun onHideCustomView2(view: CreativeStudioWebView) {
            if (cachedView?.get() == view) {
                MinevelLogger.Loggers.d("hide custom view: %s", customView)
                (customView?.parent as? ViewGroup)?.also { it.removeView(customView) }
                customView = null
                customViewCallback = null
            }
        }
    }

    /**
     * Each change in controllable insets recomputes them through InAppUtils.updateInsets for the
     * root view and the cached web view.
     */
    private val insetsListener = WindowInsetsControllerCompat.OnControllableInsetsChangedListener { _, _ ->
        InAppUtils.updateInsets(rootView, cachedView?.get(), context)
    }
    private var insetsController: WindowInsetsControllerCompat? = null

    // Consumes clicks on the overlay so they do not reach the views below.
    private fun onOverlayClick(view: View) {
    }

    /**
     * Only the ACTION_DOWN of the back key is consumed and destroys the web view; the ACTION_UP
     * and all other keys return false and pass on.
     */
    private fun onBackKey(webView: CreativeStudioWebView, view: View, keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            MinevelLogger.Loggers.d("back pressed: %d, %s", keyCode, event)
            webView.destroy()
            true
        } else {
            false
        }
    }

    /**
     * Posted from onAttachedToWindow; it swaps the wrapper's base context from the application
     * context to this view's context, and only while still attached.
     */
    private fun restoreWrapperBaseContext() {
        if (isAttachedToWindow) {
            (cachedView?.get()?.context as? MutableContextWrapper)
                ?.apply { baseContext = this@CreativeStudioView.context }
        }
    }

    /**
     * Example: root height 2400, status bar 80, navigation bar 120 gives hh = 2200; with a 900
     * keyboard the web view height becomes 1300.
     */
    private fun onApplyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        cachedView?.get()?.also { webView ->
            if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                val imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime())
                    .let { kotlin.math.abs(it.bottom - it.top) }
                val statusHeight = insets.takeIf { it.isVisible(WindowInsetsCompat.Type.statusBars()) }
                    ?.let { insets.getInsets(WindowInsetsCompat.Type.statusBars()) }
                    ?.let { kotlin.math.abs(it.bottom - it.top) } ?: 0
                val navigationBarHeight = insets.takeIf { it.isVisible(WindowInsetsCompat.Type.navigationBars()) }
                    ?.let { insets.getInsets(WindowInsetsCompat.Type.navigationBars()) }
                    ?.let { kotlin.math.abs(it.bottom - it.top) } ?: 0
                val h = rootView.measuredHeight
                val hh = h - statusHeight - navigationBarHeight

                // When the keyboard leaves no room, the height is left as it was.
                if (hh > imeHeight) {
                    val params = webView.layoutParams
                    MinevelLogger.Loggers.d(
                        "ime visible: %d, %d, %d, %d",
                        hh, statusHeight, navigationBarHeight, imeHeight
                    )
                    params.height = hh - imeHeight
                    webView.layoutParams = params
                } else {
                    MinevelLogger.Loggers.d(
                        "ime visible (not enough space): %d, %d, %d, %d",
                        hh, statusHeight, navigationBarHeight, imeHeight
                    )
                }
            } else {
                MinevelLogger.Loggers.d("ime invisible")
                val params = webView.layoutParams
                // Once the keyboard is hidden, the web view fills its parent again.
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                webView.layoutParams = params
            }
        }
        // The insets still go through the root view's default handling after the height change.
        return ViewCompat.onApplyWindowInsets(rootView, insets)
    }

    init {
        if (inAppContent.creativeStudio == null) {
            MinevelLogger.Loggers.d(
                "init but no creative studio: %s, %s, %s",
                creativeStudioHost,
                inAppContent,
                actionListener
            )
        } else {
            // A cached view is always detached from its old parent first, then either reused as is
            // or destroyed and replaced.
            val webView: CreativeStudioWebView = cachedView?.get()?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                if (InAppContent.factory.canReuse(inAppContent, it.inAppContent)) {
                    MinevelLogger.Loggers.d(
                        "init (reuse): %s, %s, %s, %s",
                        creativeStudioHost,
                        inAppContent,
                        actionListener,
                        context
                    )
                    it
                } else {
                    MinevelLogger.Loggers.d(
                        "init (remove and new): %s, %s, %s, %s",
                        creativeStudioHost,
                        inAppContent,
                        actionListener,
                        context
                    )
                    it.destroy()
                    // New web views wrap the application context in a MutableContextWrapper;
                    // restoreWrapperBaseContext later points it at the host context.
                    CreativeStudioWebView(MutableContextWrapper(context.applicationContext)).also { v ->
                        cachedView = WeakReference(v)
                    }
                }
            } ?: run {
                MinevelLogger.Loggers.d(
                    "init (new): %s, %s, %s, %s",
                    creativeStudioHost,
                    inAppContent,
                    actionListener,
                    context
                )
                CreativeStudioWebView(MutableContextWrapper(context.applicationContext)).also { v ->
                    cachedView = WeakReference(v)
                }
            }.apply {
                // Focusable in touch mode so the web view can hold focus and receive the back key.
                isFocusable = true
                isFocusableInTouchMode = true
                callback = webCallback
            }

            if (inAppContent.showOverlay) {
                webView.hasOverlay = true

                val v = View(context).apply {
                    // Black at half alpha dims the content below.
                    setBackgroundColor(Color.argb(128, 0, 0, 0))
                    setOnClickListener(::onOverlayClick)
                    // The back listener goes on the web view, not the overlay, because the web
                    // view is the view that takes focus.
                    webView.setOnKeyListener { view, keyCode, event -> onBackKey(webView, view, keyCode, event) }
                }
                overlayView = v
                addView(overlayView)
            } else {
                webView.hasOverlay = false

                overlayView?.also { (it.parent as? ViewGroup)?.removeView(it) }
                overlayView = null
                // A reused web view may still hold focus and a back listener from an earlier
                // overlay display, so both are cleared.
                webView.clearFocus()
                webView.setOnKeyListener(null)
            }
            // Added after the overlay so the web view is drawn above it.
            addView(webView)

            // If load returns true, both views stay invisible until onStart shows them; otherwise
            // the overlay copies the web view's visibility.
            if (webView.load(inAppContent, creativeStudioHost)) {
                overlayView?.visibility = View.INVISIBLE
                webView.visibility = View.INVISIBLE
            } else {
                if (inAppContent.showOverlay) {
                    overlayView?.visibility = webView.visibility
                    if (webView.visibility == View.VISIBLE) {
                        webView.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * The cache is cleared in finally, so even a failing arrangeDestroy makes the next instance
     * build a new web view.
     */
    fun destroy2(triggerOnExit: Boolean) {
        try {
            cachedView?.get()?.also {
                it.arrangeDestroy(triggerOnExit)
                MinevelLogger.Loggers.d("destroy: %b", triggerOnExit)
            }
        } catch (e: Throwable) {
            MinevelLogger.Loggers.d(e, "destroy failed")
        } finally {
            cachedView = null
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        this.post(::restoreWrapperBaseContext)

        // The controllable-insets listener is registered only when InAppUtils.isInsetsControllable
        // accepts this context; detaching checks the same condition.
        if (this.context.let(InAppUtils::isInsetsControllable)) {
            insetsController = ViewCompat.getWindowInsetsController(rootView)
            insetsController?.addOnControllableInsetsChangedListener(insetsListener)
        }

        // The apply-insets listener that resizes for the keyboard is installed only on API level
        // 30 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootView?.also { root ->
                ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
                    onApplyInsets(view, insets)
                }
            }
        }
    }

    /**
     * Listeners are removed before super; the custom view is reported hidden only if it still had
     * a parent to be removed from.
     */
    override fun onDetachedFromWindow() {
        rootView?.apply {
            if (this@CreativeStudioView.context.let(InAppUtils::isInsetsControllable)) {
                insetsController?.removeOnControllableInsetsChangedListener(insetsListener)
                insetsController = null
            }
            ViewCompat.setOnApplyWindowInsetsListener(this, null)
        }
        super.onDetachedFromWindow()
        customView?.also { custom ->
            (custom.parent as? ViewGroup)?.also { parent ->
                MinevelLogger.Loggers.d("detached and remove custom view")
                parent.removeView(custom)
                customViewCallback?.onCustomViewHidden()
            }
        }
        customView = null
        customViewCallback = null
    }

    companion object {
        /**
         * Shared by all instances; the weak reference does not keep the web view alive by itself,
         * so the view may be gone when read.
         */
        private var cachedView: WeakReference<CreativeStudioWebView>? = null // for reuse
    }
}
