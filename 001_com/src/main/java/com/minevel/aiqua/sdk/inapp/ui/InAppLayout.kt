/*
 * Shows one in-app campaign as a stack of three views: a collapsed badge, a dimming overlay and
 * the creative WebView. It switches between the badge and the creative, with or without a fade.
 * One CreativeWebView is kept in a weak companion reference and reused when it already holds the
 * same campaign; otherwise it is destroyed and a new one is built. The page calls back through
 * JsBridge, which finds the layout as the cached view's parent, so only the layout holding the
 * view gets callbacks. release must be called to destroy the shared view.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.InAppManager.CampaignError
import com.minevel.aiqua.sdk.InAppManager.CloseListener
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.inapp.logInAppClicked
import com.minevel.aiqua.sdk.inapp.logInAppToggled
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger
import com.minevel.internal.util.ImageCache
import org.json.JSONException
import java.lang.ref.WeakReference

/**
 * In-App layout class, it will use an encapsulating java scripting class "CreativeWebView" to render the
 * In-App campaign.
 */
@SuppressLint("ViewConstructor")
internal class InAppLayout(
    context: Context,
    private val campaign: InAppContent,
    private val actionListener: CloseListener,
    private val triggeredByCondition: Boolean,
) : RelativeLayout(context) {

    /**
     * The collapsed form of the campaign, and the bottom child of the stack.
     */
    val badge: BadgeContainer

    /**
     * Dims the content behind the expanded creative; it is visible only while expanded.
     */
    private val overlay: View

    /**
     * Current expansion status of the bottom layout.
     * True means the layout is expanded, false means collapsed.
     * Default value is value from campaign, if expanded is true, campaign will be showed automatically
     */
    var expanded: Boolean
        /**
         * Changed only by toggle. The switch helpers decide direction from the WebView's
         * visibility, not from this flag.
         */
        private set

    /**
     * Top margin of the badge
     */
    val topMargin get() = badge.topMargin

    init {
        // Dismissing the badge expands the creative with animation. Open, close and error go
        // straight to the owner's listener, and the badge's error properties are dropped.
        badge = BadgeContainer(context, campaign, object : CloseListener {
            override fun onOpened() {
                actionListener.onOpened()
            }

            override fun onDismissed() {
                toggle(true)
            }

            override fun onClosed(error: CampaignError?, errorProperties: Map<String, Any>?) {
                actionListener.onClosed(error)
            }

            override fun onError(throwable: Throwable) {
                actionListener.onError(throwable)
            }
        }, false)

        expanded = campaign.expanded

        // init the overlay holding the background of the bottom layout.
        overlay = View(context)
        if (campaign.showOverlay) {
            overlay.setBackgroundColor(Color.BLACK)
            // An alpha of 128 out of 255 makes the black overlay about half opaque.
            overlay.background.alpha = 128
        } else {
            overlay.setBackgroundColor(Color.TRANSPARENT)
        }

        // Stays true unless a cached view already holds this campaign; in that case the template
        // and creative are not loaded again.
        var isSetupCreative = true
        // The reference is weak, so the cached view may have been collected; a null result means a
        // fresh view is built.
        val reusableWebView = cachedWebView?.get()
        val webView = if (reusableWebView == null) {
            MinevelLogger.d("init (new): %s, %s, %s", campaign, actionListener, context)
            // The view runs on an application-context wrapper so that caching it does not pin an
            // Activity; onAttachedToWindow swaps in the layout's context while it is shown.
            val wrapper = MutableContextWrapper(context.applicationContext)
            val webView = CreativeWebView(wrapper)
            // The bridge is added before any page load so that the template's script can reach the
            // object named Android, which the setup error handler in CreativeWebView calls.
            webView.addJavascriptInterface(JsBridge(), "Android")
            cachedWebView = WeakReference(webView)
            webView
        } else {
            (reusableWebView.parent as? ViewGroup)?.removeView(reusableWebView) // move from old parent

            // reuse the cached WebView when it already holds the same campaign
            if (InAppContent.isSameCampaign(campaign, reusableWebView.inAppContent)) {
                isSetupCreative = false
                MinevelLogger.d(
                    "init (reuse): %b, %s, %s, %s",
                    reusableWebView.onPageFinished,
                    campaign,
                    actionListener,
                    context
                )
                reusableWebView
            } else {
                MinevelLogger.d("init (remove and new): %s, %s, %s", campaign, actionListener, context)
                // The old view, which holds another campaign, is destroyed before a new one
                // replaces it in the cache.
                reusableWebView.destroy()
                val wrapper = MutableContextWrapper(context.applicationContext)
                val newWebView = CreativeWebView(wrapper)
                newWebView.addJavascriptInterface(JsBridge(), "Android")
                cachedWebView = WeakReference(newWebView)
                newWebView
            }
        }

        // Child order sets the stacking: badge at the bottom, then the overlay, then the WebView
        // on top.
        addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        addView(overlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // 1. Badge stays hidden until the web creative is loaded.
        // 2. Overlay is hidden since it should only be visible in the expanded state.
        // 3. Web view to be shown when toggled.
        badge.visibility = View.GONE
        overlay.visibility = View.GONE
        webView.visibility = View.GONE

        // A reused view whose page has finished is shown at once and reported opened. A reused
        // view still loading runs setUpCreative when it finishes and reports back through
        // JsBridge.
        if (isSetupCreative) {
            // If is setup creative, must load campaign url first to setup creative
            webView.loadContent(campaign)
        } else if (webView.onPageFinished) {
            // Showing the badge is posted to the UI thread so it runs after the constructor rather
            // than inside it.
            postShowBadge()
            onSetupCompleted()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // ensure the internal context of CreativeWebView (ContextWrapper) has its base context updated
        post {
            // The check inside the posted block skips the swap if the layout was detached before
            // the block ran.
            if (isAttachedToWindow) {
                val webView = cachedWebView?.get()
                (webView?.context as? MutableContextWrapper)?.baseContext = context
            }
        }
    }

    /**
     * Destroy the layout and clean the cached WebView, must call this method to release the resources
     */
    fun release() {
        // A second call returns early. The flag belongs to this layout, but the cache it clears is
        // shared by all layouts.
        if (destroyed) {
            return
        }
        destroyed = true
        try {
            // Destroys whatever view is cached at this moment, which may since have been moved to
            // another layout.
            cachedWebView?.get()?.destroy()
            MinevelLogger.d("destroy")
        } catch (t: Throwable) {
            MinevelLogger.d(t, "destroy failed")
        } finally {
            // The cache is cleared even if destroy throws, so the next layout builds a fresh view.
            cachedWebView = null
        }
    }

    private fun postShowBadge() {
        post {
            showBadge()
        }
    }

    /**
     * Reached from the constructor for a loaded reused view, or from the page's completion
     * callback through JsBridge.
     */
    private fun onSetupCompleted() {
        MinevelLogger.d("setup creative completed: %d", campaign.notificationId)
        actionListener.onOpened()
    }

    private fun showBadge() {
        badge.visibility = View.VISIBLE
        // For auto-expand, expanded is cleared first because toggle flips it, so it ends up true.
        // The fade runs only when the campaign was triggered by a condition.
        if (expanded) {
            expanded = false
            toggle(triggeredByCondition)
        }
    }

    private fun toggle(animate: Boolean) {
        expanded = !expanded
        if (animate) {
            animateToggle()
        } else {
            switchWithoutAnimation()
        }
    }

    /**
     * Guards release against running twice.
     */
    private var destroyed = false

    /**
     *  Switches between the badge and the WebView creative with animation,
     *  showing or hiding the overlay accordingly.
     */
    private fun animateToggle() {
        // Does nothing if the cached view has been collected or released. A WebView that is
        // INVISIBLE matches neither branch and is left unchanged.
        val webView = cachedWebView?.get() ?: return
        when {
            // expanded: collapse back to the badge
            webView.visibility == View.VISIBLE -> {
                logInAppToggled(context, campaign.notificationId, "close")
                animateClose()
                // With killOnCollapse set, the campaign is also closed through the listener right
                // after the close fade starts.
                if (campaign.killOnCollapse) {
                    actionListener.onClosed()
                }
            }

            // collapsed: expand the creative
            webView.visibility == View.GONE -> {
                logInAppToggled(context, campaign.notificationId, "open")
                animateOpen()
            }
        }
    }

    private fun switchWithoutAnimation() {
        val webView = cachedWebView?.get() ?: return
        when {
            // expanded: show the badge again
            webView.visibility == View.VISIBLE -> {
                badge.visibility = View.VISIBLE
                overlay.visibility = View.GONE
                webView.visibility = View.GONE
            }

            // collapsed: show the creative
            webView.visibility == View.GONE -> {
                badge.visibility = View.GONE
                overlay.visibility = View.VISIBLE
                webView.visibility = View.VISIBLE
            }
        }
    }

    private fun animateOpen() {
        val webView = cachedWebView?.get() ?: return
        badge.visibility = View.GONE
        overlay.visibility = View.VISIBLE
        // Both the overlay and the WebView start fully transparent and fade in. The overlay's 250
        // ms fade starts alongside the WebView's through the start action.
        overlay.alpha = 0f
        webView.visibility = View.VISIBLE
        webView.alpha = 0F
        val animator = webView.animate()
        animator.withStartAction {
            val overlayAnimator = overlay.animate()
            overlayAnimator.duration = 250
            overlayAnimator.alpha(1F)
            overlayAnimator.start()
        }
        animator.alpha(1F)
        animator.duration = 250
        animator.interpolator = DecelerateInterpolator(1f)
        animator.start()
    }

    private fun animateClose() {
        val webView = cachedWebView?.get() ?: return
        badge.visibility = View.GONE
        overlay.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        webView.alpha = 1F
        val animator = webView.animate()
        animator.alpha(0F)
        animator.duration = 250
        animator.interpolator = AccelerateInterpolator(1F)
        // The overlay fade starts with the WebView's. When the WebView's 250 ms fade ends, the
        // badge is shown and both the overlay and the WebView are hidden.
        animator.withStartAction {
            val overlayAnimator = overlay.animate()
            overlayAnimator.duration = 300
            overlayAnimator.alpha(0F)
            overlayAnimator.start()
        }
        animator.withEndAction {
            badge.visibility = View.VISIBLE
            overlay.visibility = View.GONE
            cachedWebView?.get()?.visibility = View.GONE
        }
        animator.start()
    }

    /**
     * Page script calls these methods. Each one finds the current layout through inAppLayout and
     * returns early when there is none.
     */
    class JsBridge {
        @JavascriptInterface
        fun onActionButtonClicked(index: Int) {
            val layout = inAppLayout ?: return
            layout.post {
                // Clicks made while collapsed are ignored.
                if (layout.expanded) {
                    val actions = layout.campaign.fbCreative?.fbPushCard?.buttonActions()?.actions()
                    if (actions == null) {
                        MinevelLogger.d("action button clicked but no actions")
                        return@post
                    }

                    MinevelLogger.d("action button clicked: %s", actions[index])
                    val eventName = actions[index].eventName()
                    val actionLabel = actions[index].label()
                    // Only an action with a non-empty event name records the click, logs the event
                    // and may close the campaign. An empty name just collapses the creative.
                    if (eventName.isNotEmpty()) {
                        // The payload becomes the event parameters. If the JSON cannot be
                        // converted, the error is logged and the event is sent without a bundle.
                        val bundle: Bundle? = layout.campaign.fbCreative?.fbPushPayload?.let { payload ->
                            try {
                                SdkUtils.toBundle(payload)
                            } catch (e: JSONException) {
                                MinevelLogger.e(e, "Failed to convert qgPayload to bundle")
                                null
                            }
                        }
                        SdkUtils.recordNotificationClick(layout.context, layout.campaign.notificationId)
                        // The index from the page starts at 0 but is logged starting at 1; for
                        // example, the first button is reported as 1.
                        layout.context.logInAppClicked(layout.campaign.notificationId, index + 1, actionLabel)
                        SdkUtils.logEvent(layout.context, eventName, bundle)

                        // kill on deep link click, but not if kill on collapse is set
                        if (layout.campaign.killOnDeepLinkClick && !layout.campaign.killOnCollapse) {
                            // Collapses with animation and then closes the campaign.
                            layout.toggle(true)
                            layout.actionListener.onClosed()
                            return@post
                        }
                    }
                    // Every other handled click collapses the creative back to the badge.
                    layout.toggle(true)
                } else {
                    MinevelLogger.d("action button clicked but collapsed")
                }
            }
        }

        @JavascriptInterface
        fun onClose() {
            val layout = inAppLayout ?: return
            layout.post {
                if (layout.expanded) {
                    MinevelLogger.d("onClose")
                    layout.toggle(true)
                } else {
                    MinevelLogger.d("onClose but collapsed")
                }
            }
        }

        @JavascriptInterface
        fun onPageLoaded() {
            val layout = inAppLayout ?: return
            // Showing the badge is posted to the layout rather than done on the calling thread.
            layout.postShowBadge()
        }

        // Get image from cache and return local path to be shown in WebView by file protocol
        @JavascriptInterface
        fun getImageUrl(url: String?): String? {
            // Returns a file URI string for the image, or null for a null url, a failed download
            // or any thrown error.
            val layout = inAppLayout ?: return null
            if (url == null) {
                return null
            }

            try {
                // If the first call returns a file that exists, it is served as cached. Otherwise
                // downloadFile is called again, and any non-null result is served as downloaded.
                var file = ImageCache.downloadFile(layout.context, url)
                return when {
                    file?.exists() == true -> {
                        MinevelLogger.d("getImageUrl (cached): %s -> %s", url, file)
                        Uri.fromFile(file).toString()
                    }

                    ImageCache.downloadFile(layout.context, url).also { file = it } != null -> {
                        MinevelLogger.d("getImageUrl (downloaded): %s -> %s", url, file)
                        Uri.fromFile(file).toString()
                    }

                    else -> {
                        MinevelLogger.d("getImageUrl (invalid): %s", url)
                        null
                    }
                }
            } catch (t: Throwable) {
                MinevelLogger.d(t, "getImageUrl failed: %s", url)
            }
            return null
        }

        @JavascriptInterface
        fun onSetupCreativeCompleted() {
            val layout = inAppLayout ?: return
            // Unlike the other callbacks, this one reports opened directly rather than posting it.
            layout.onSetupCompleted()
        }

        @JavascriptInterface
        fun onSetupCreativeFailed(name: String?, message: String?) {
            val layout = inAppLayout ?: return
            MinevelLogger.d("setup creative failed: %d, %s, %s", layout.campaign.notificationId, name, message)
            // If the message maps to a known CampaignError, the campaign closes with that error.
            // Otherwise it closes with SETUP_CAMPAIGN_EXCEPTION and "msg" set to name and message,
            // for example "TypeError: m".
            val error = CampaignError.fromReason(message)
            if (error == null) {
                layout.actionListener.onClosed(
                    CampaignError.SETUP_CAMPAIGN_EXCEPTION,
                    mutableMapOf("msg" to "$name: $message")
                )
            } else {
                layout.actionListener.onClosed(error)
            }
        }

        /**
         * Resolves the layout through the cached view's parent. It is null after release or while
         * the view has no InAppLayout parent.
         */
        private val inAppLayout: InAppLayout?
            get() = cachedWebView?.get()?.parent as? InAppLayout
    }

    companion object {
        /**
         * Shared by all layouts and held weakly, so this reference alone does not keep the view
         * alive.
         */
        private var cachedWebView: WeakReference<CreativeWebView>? = null
    }
}
