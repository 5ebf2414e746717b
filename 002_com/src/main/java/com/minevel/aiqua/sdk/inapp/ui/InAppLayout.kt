/*
 * Builds an in-app campaign view that stacks a badge, a dimming overlay and a creative web view,
 * and switches between the collapsed badge and the expanded creative. The creative web view lives
 * in a static weak reference, so a new layout for an equal campaign reuses the loaded page instead
 * of loading it again. Script running in the creative calls back through JsBridge, which finds the
 * layout by the cached web view's parent and posts UI work to it. Expansion state flips in
 * toggleExpanded, and the web view's current visibility then decides whether to show or hide.
 * release destroys the shared web view and clears the cache.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.content.MutableContextWrapper
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.InAppCampaignManager
import com.minevel.aiqua.sdk.inapp.InAppUtils
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger
import com.minevel.internal.util.ImageCache

import java.lang.ref.WeakReference

import org.json.JSONException

/**
 * In app layout, including badge & creative.
 */
internal class InAppLayout(
    context: Context,
    private val campaign: InAppContent,
    private val actionListener: InAppCampaignManager.InAppCallback,
    private val triggeredByCondition: Boolean
) : RelativeLayout(context) {

    /**
     * Badge events are forwarded to actionListener, except a badge dismissal, which expands the
     * creative with animation.
     */
    val badge = BadgeLayout(context, campaign, object : InAppCampaignManager.InAppCallback {
        override fun onDisplayed() {
            actionListener.onDisplayed()
        }

        override fun onDismissed() {
            toggleExpanded(true)
        }

        override fun onClosed(
            error: InAppCampaignManager.InAppError?,
            errorProperties: Map<String, String>?
        ) {
            actionListener.onClosed(error)
        }

        override fun onError(error: Throwable?) {
            actionListener.onError(error)
        }
    }, false)
    /**
     * Starts at the campaign's requested state, but nothing is shown until onReady runs.
     */
    var expanded = campaign.expanded
        private set
    private val overlay = View(context)

    init {
        if (campaign.showOverlay) {
            overlay.setBackgroundColor(0xFF000000.toInt())
            // Alpha 128 of 255 dims the screen behind the creative to about half.
            overlay.background.alpha = 128
        } else {
            overlay.setBackgroundColor(0x00000000)
        }

        var creativeNeedsLoad = false
        // The web view is reused only if the cached one is still alive and holds an equal
        // campaign. Otherwise it is created or destroyed and recreated, and creativeNeedsLoad is
        // set so the page loads. A reused view is first detached from its previous parent, because
        // a view can have only one parent.
        val webView = cachedWebView?.get().let {
            if (it == null) {
                MinevelLogger.d("init (new): %s, %s, %s", campaign, actionListener, context)
                creativeNeedsLoad = true
                createWebView(context).also { newWebView ->
                    cachedWebView = WeakReference(newWebView)
                }
            } else {
                (it.parent as? ViewGroup)?.removeView(it)
                if (InAppContent.factory.equals(campaign, it.inAppContent)) {
                    MinevelLogger.d(
                        "init (reuse): %b, %s, %s, %s",
                        it.onPageFinished, campaign, actionListener, context
                    )
                    it
                } else {
                    MinevelLogger.d("init (remove and new): %s, %s, %s", campaign, actionListener, context)
                    it.destroy()
                    createWebView(context).also { newWebView ->
                        cachedWebView = WeakReference(newWebView)
                        creativeNeedsLoad = true
                    }
                }
            }
        }

        // Views added later draw on top, so the web view covers the overlay, which covers the
        // badge.
        addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(overlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        badge.visibility = GONE
        overlay.visibility = GONE
        webView.visibility = GONE

        // A reused page that has already finished loading will not report onPageLoaded again, so
        // readiness and setup completion are raised here instead.
        if (creativeNeedsLoad) {
            webView.loadContent(campaign)
        } else if (webView.onPageFinished) {
            postReady()
            notifySetupCompleted()
        }
    }

    /**
     * Create the [CreativeWebView] using [MutableContextWrapper] and register the
     * javascript bridge.
     */
    private fun createWebView(context: Context) = CreativeWebView(
        MutableContextWrapper(context.applicationContext)
    ).apply {
        addJavascriptInterface(JsBridge(), "Android")
    }

    val topMargin: Int
        get() = badge.getTopMargin()

    /**
     * After views become ready, call this method. This will update visibility of the UI
     * asynchronously.
     */
    private fun postReady() {
        post { onReady() }
    }

    /**
     * Notify creative view is setup by calling
     * [InAppCampaignManager.InAppCallback.onDisplayed].
     */
    private fun notifySetupCompleted() {
        MinevelLogger.d("setup creative completed: %d", campaign.notificationId)
        actionListener.onDisplayed()
    }

    /**
     * Clearing expanded before toggling makes toggleExpanded flip it back to true and show the
     * creative, animated only when the campaign was triggered by a condition.
     */
    private fun onReady() {
        badge.visibility = VISIBLE
        if (expanded) {
            expanded = false
            toggleExpanded(triggeredByCondition)
        }
    }

    /**
     * The flag flips first, but the two visibility paths decide what to do from the web view's
     * current visibility, not from the flag.
     */
    private fun toggleExpanded(animated: Boolean) {
        expanded = !expanded
        if (animated) toggleAnimated() else updateVisibility()
    }

    private fun updateVisibility() {
        cachedWebView?.get()?.also {
            if (it.visibility == VISIBLE) {
                badge.visibility = VISIBLE
                overlay.visibility = GONE
                it.visibility = GONE
            } else if (it.visibility == GONE) {
                badge.visibility = GONE
                overlay.visibility = VISIBLE
                it.visibility = VISIBLE
            }
        }
    }

    private fun toggleAnimated() {
        cachedWebView?.get()?.also {
            if (it.visibility == VISIBLE) {
                InAppUtils.sendInAppEvent(context, campaign.notificationId, "close")
                animateOut()
                // When the campaign is killed on collapse, the whole in-app is reported closed as
                // soon as the close animation starts.
                if (campaign.killOnCollapse) {
                    actionListener.onClosed()
                }
            } else if (it.visibility == GONE) {
                InAppUtils.sendInAppEvent(context, campaign.notificationId, "open")
                animateIn()
            }
        }
    }

    private fun animateIn() {
        cachedWebView?.get()?.also { webView ->
            badge.visibility = GONE
            overlay.visibility = VISIBLE
            overlay.alpha = 0f
            webView.visibility = VISIBLE
            webView.alpha = 0f
            // The overlay fade is started from the web view animation's start action, so both fade
            // in together over 250 ms.
            webView.animate().apply {
                withStartAction {
                    overlay.animate().apply {
                        setDuration(250)
                        alpha(1f)
                    }.start()
                }
                alpha(1f)
                setDuration(250)
                interpolator = DecelerateInterpolator(1f)
            }.start()
        }
    }

    private fun animateOut() {
        cachedWebView?.get()?.also { webView ->
            badge.visibility = GONE
            overlay.visibility = VISIBLE
            webView.visibility = VISIBLE
            webView.alpha = 1f
            webView.animate().apply {
                alpha(0f)
                setDuration(250)
                interpolator = AccelerateInterpolator(1f)
                // The overlay fades out over 300 ms while the web view fades over 250 ms. The end
                // action then puts the badge back and hides both.
                withStartAction {
                    overlay.animate().apply {
                        setDuration(300)
                        alpha(0f)
                    }.start()
                }
                withEndAction {
                    badge.visibility = VISIBLE
                    overlay.visibility = GONE
                    cachedWebView?.get()?.run {
                        visibility = GONE
                    }
                }
            }.start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Point the cached web view's context at this layout's context.
        post {
            if (isAttachedToWindow) {
                val webContext = cachedWebView?.get()?.context
                if (webContext is MutableContextWrapper) {
                    webContext.setBaseContext(context)
                }
            }
        }

        // Inset handling applies only in full-screen orientation. The listener re-pads the in-app
        // buttons whenever the controllable insets change.
        if (!InAppUtils.isFullscreenOrientation(context) || rootView == null) return

        val insetsController = ViewCompat.getWindowInsetsController(
            rootView
        ) ?: return // if null, no window to deal hence just return

        this.insetsController = insetsController
        insetsController.addOnControllableInsetsChangedListener(insetsListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Mirrors the attach checks, so the listener is removed only under the same conditions
        // that added it.
        if (!InAppUtils.isFullscreenOrientation(context) || rootView == null) return

        insetsController?.removeOnControllableInsetsChangedListener(insetsListener)
        insetsController = null
    }

    private var insetsController: WindowInsetsControllerCompat? = null

    private val insetsListener =
        WindowInsetsControllerCompat.OnControllableInsetsChangedListener { _, _ ->
            InAppUtils.updateInAppButtonPadding(rootView, cachedWebView?.get(), context)
        }

    /**
     * This can run at most once per instance. Because the cache is static, releasing any layout
     * destroys the shared web view, and the finally block clears the cache even if destroy throws.
     */
    fun release() {
        if (destroyed) {
            return
        }
        destroyed = true
        try {
            cachedWebView?.get()?.destroy()
            MinevelLogger.d("destroy")
        } catch (t: Throwable) {
            MinevelLogger.d(t, "destroy failed")
        } finally {
            cachedWebView = null
        }
    }

    private var destroyed = false

    /**
     * Javascript interface exposed to the creative as `Android`.
     */
    class JsBridge {

        /**
         * Returns null if there is no live cached web view, or if it is not currently inside an
         * InAppLayout. In that case every bridge call does nothing.
         */
        private fun findInAppLayout() = cachedWebView?.get()?.parent as? InAppLayout

        /**
         * Returns a file URI string for a downloaded copy of the image. It returns null for a null
         * URL, a layout that cannot be found, a download that fails, or an exception, which is
         * logged.
         */
        @JavascriptInterface
        fun getImageUrl(url: String?): String? {
            val self = findInAppLayout() ?: return null
            if (url == null) {
                return null
            }
            try {
                val cache = ImageCache
                val file = cache.downloadFile(self.context, url)
                if (file != null && file.exists()) {
                    MinevelLogger.d("getImageUrl (cached): %s -> %s", url, file)
                    return Uri.fromFile(file).toString()
                }
                // This is reached only when the first result was null or the file did not exist.
                // This second result is then accepted without the existence check.
                val downloaded = cache.downloadFile(self.context, url)
                if (downloaded != null) {
                    MinevelLogger.d("getImageUrl (downloaded): %s -> %s", url, downloaded)
                    return Uri.fromFile(downloaded).toString()
                }
                MinevelLogger.d("getImageUrl (invalid): %s", url)
            } catch (t: Throwable) {
                MinevelLogger.d(t, "getImageUrl failed: %s", url)
            }
            return null
        }

        /**
         * The creative reports that setup has finished, which the layout passes on as onDisplayed.
         */
        @JavascriptInterface
        fun onSetupCreativeCompleted() {
            val self = findInAppLayout() ?: return
            self.notifySetupCompleted()
        }

        @JavascriptInterface
        fun onSetupCreativeFailed(name: String?, message: String?) {
            val self = findInAppLayout() ?: return
            MinevelLogger.d("setup creative failed: %d, %s, %s", self.campaign.notificationId, name, message)
            val error = InAppCampaignManager.InAppError.fromReason(message)
            if (error == null) {
                self.actionListener.onClosed(
                    InAppCampaignManager.InAppError.SETUP_CAMPAIGN_EXCEPTION,
                    mutableMapOf(
                        "msg" to "$name: $message"
                    )
                )
            } else {
                self.actionListener.onClosed(error)
            }
        }

        @JavascriptInterface
        fun onPageLoaded() {
            // Only schedules onReady. It does not call onDisplayed, which waits for
            // onSetupCreativeCompleted.
            val self = findInAppLayout() ?: return
            self.postReady()
        }

        @JavascriptInterface
        fun onClose() {
            val self = findInAppLayout() ?: return
            // JavascriptInterface methods are not called on the UI thread, so view changes are
            // posted to the layout.
            self.post {
                if (self.expanded) {
                    MinevelLogger.d("onClose")
                    self.toggleExpanded(true)
                } else {
                    MinevelLogger.d("onClose but collapsed")
                }
            }
        }

        @JavascriptInterface
        fun onActionButtonClicked(index: Int) {
            val self = findInAppLayout() ?: return
            // Clicks are ignored while collapsed. With no actions, or an empty URL, the creative
            // simply collapses.
            self.post {
                if (self.expanded) {
                    val actions = self.campaign.fbCreative?.fbPushCard?.actions?.actions
                    if (actions == null) {
                        MinevelLogger.d("action button clicked but no actions")
                    } else {
                        MinevelLogger.d("action button clicked: %s", actions[index])

                        val url: String = actions[index].url
                        val qgTag: String? = actions[index].qgTag
                        if (url.isNotEmpty()) {
                            val properties = self.campaign.fbCreative?.fbPushPayload

                            // A payload that fails JSON conversion is logged and the deep link
                            // opens with a null bundle.
                            val bundle = properties?.let {
                                try {
                                    AiquaSdk.mapToBundle(it)
                                } catch (e: JSONException) {
                                    MinevelLogger.e(e, "Failed to convert qgPayload to bundle")
                                    null
                                }
                            }

                            AiquaSdk.saveLastClickNotification(
                                self.context,
                                self.campaign.notificationId
                            )
                            // The script's index is zero-based, and the click is reported
                            // one-based: index 0 is sent as 1.
                            InAppUtils.onInAppClick(
                                self.context,
                                self.campaign.notificationId,
                                index + 1,
                                qgTag
                            )
                            AiquaSdk.openDeepLink(self.context, url, bundle)

                            // With killOnCollapse set, the collapse at the end of this handler
                            // already reports onClosed through toggleAnimated. This branch closes
                            // explicitly only when that would not happen, so onClosed is reported
                            // once.
                            if (self.campaign.killOnDeepLinkClick && !self.campaign.killOnCollapse) {
                                self.toggleExpanded(true)
                                self.actionListener.onClosed()
                                return@post
                            }
                        }
                    }
                    self.toggleExpanded(true)
                } else {
                    MinevelLogger.d("action button clicked but collapsed")
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all instances and held weakly, so a web view with no remaining strong
         * references can be collected and replaced with a new one.
         */
        private var cachedWebView: WeakReference<CreativeWebView>? = null
    }
}
