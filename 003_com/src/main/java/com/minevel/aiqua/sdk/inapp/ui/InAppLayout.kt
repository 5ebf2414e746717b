/*
 * Shows one in-app campaign either as a collapsed badge or as an expanded web page over a dimming
 * overlay, and switches between the two. The web view sits in a companion weak reference shared by
 * all layouts. A new layout reuses it when the campaign matches and the view is still alive;
 * otherwise the old one is destroyed and a new one is built. Script in the page calls the nested
 * bridge, which finds the current layout through the web view's parent and hands UI work to the
 * main thread with post. Display, close and error outcomes reach the caller through the action
 * listener.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.widget.RelativeLayout

import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.inapp.logClickEvent
import com.minevel.aiqua.sdk.inapp.logToggleEvent
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger.Loggers as logger
import com.minevel.internal.util.DownloadUtil

import java.lang.ref.WeakReference

import org.json.JSONException

/**
 * The children are stacked badge, overlay, then web view. If the campaign starts expanded,
 * triggeredByCondition decides whether that first expansion is animated.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "ViewConstructor")
class InAppLayout(context: Context, private val campaign: InAppContent, private val actionListener: InAppManager.InAppActionListener, private val triggeredByCondition: Boolean)
    : RelativeLayout(context) {

    /**
     * Keeps no state of its own, and each call looks the layout up again. Once the shared
     * reference is cleared, collected or parented elsewhere, calls are ignored. WebView runs these
     * methods on a background bridge thread, so the methods that touch views post to the layout.
     */
    @Suppress("DEPRECATION")
    class InAppLayoutJsInterface {

        /**
         * Returns null when the reference is empty or cleared, or when the web view's parent is
         * not an InAppLayout.
         */
        private fun getInAppLayout(): InAppLayout? {
            return webViewRef?.get()?.parent as? InAppLayout
        }

        /**
         * Fetches the image through DownloadUtil and returns a file URI string for the page to
         * use. Returns null for a null url, a missing layout, a download that yields nothing, or
         * any Throwable.
         */
        @JavascriptInterface
        fun getImageUrl(url: String?): String? {
            val inAppLayout = getInAppLayout() ?: return null

            if (url == null) return null

            try {
                var file = DownloadUtil.downloadFile(inAppLayout.context, url)

                // A null result or a file that does not exist on disk leads to a second download
                // call; only null from that call is treated as invalid.
                if (file == null || !file.exists()) {
                    file = DownloadUtil.downloadFile(inAppLayout.context, url)
                    if (file == null) {
                        logger.d("getImageUrl (invalid): %s", url)
                        return null
                    }
                    logger.d("getImageUrl (downloaded): %s -> %s", url, file)
                } else {
                    logger.d("getImageUrl (cached): %s -> %s", url, file)
                }

                return Uri.fromFile(file).toString()
            } catch (tr: Throwable) {
                logger.d(tr, "getImageUrl failed: %s", url)
            }
            return null
        }

        @JavascriptInterface
        fun onPageLoaded() {
            val inAppLayout = getInAppLayout() ?: return

            inAppLayout.handleOnPageLoaded()
        }

        /**
         * The index is zero-based into the card's actions and is logged to analytics as index + 1,
         * so the first button reports 1.
         */
        @JavascriptInterface
        fun onActionButtonClicked(index: Int) {
            val inAppLayout = getInAppLayout() ?: return

            inAppLayout.post {
                if (!inAppLayout.expanded) {
                    logger.d("action button clicked but collapsed")
                    return@post
                }

                // With no creative, card or action list, this logs and returns without collapsing.
                val actions = inAppLayout.campaign.fbCreative?.fbPushCard?.actions?.actions
                        ?: return@post logger.d("action button clicked but no actions")
                logger.d("action button clicked: %s", actions[index])

                val deepLink = actions[index].url
                val qgTag = actions[index].qgTag

                // An empty url skips the deep link and only collapses the layout.
                if (deepLink.isNotEmpty()) {
                    // A payload that fails JSON conversion gives a null bundle, and the deep link
                    // still opens.
                    var qgPayloadBundle = inAppLayout.campaign.fbCreative?.fbPushPayload?.let {
                        try {
                            Utility.convertToBundle(it)
                        }catch (e:JSONException){
                            logger.e(e, "Failed to convert qgPayload to bundle")
                            null
                        }
                    }
                    Utility.setLastNotificationClicked(inAppLayout.context, inAppLayout.campaign.notificationId)
                    logClickEvent(inAppLayout.context, inAppLayout.campaign.notificationId, index + 1, qgTag)
                    Utility.startActivityByDeepLink(inAppLayout.context, deepLink, qgPayloadBundle)

                    // When killOnCollapse is set, the collapse started below calls onClosed
                    // itself. Restricting this branch to the other case makes onClosed fire once
                    // per click.
                    if (inAppLayout.campaign.killOnDeepLinkClick && !inAppLayout.campaign.killOnCollapse) {
                        inAppLayout.toggle(true)
                        inAppLayout.actionListener.onClosed()
                        return@post
                    }
                }
                inAppLayout.toggle(true)
            }
        }

        @JavascriptInterface
        fun onSetupCreativeCompleted() {
            val inAppLayout = getInAppLayout() ?: return

            inAppLayout.handleSetupCreativeCompleted()
        }

        /**
         * Runs on the bridge thread without posting. A message that InAppError.from recognises is
         * reported as that error. Anything else becomes SETUP_CAMPAIGN_EXCEPTION with "name:
         * message" under the msg key.
         */
        @JavascriptInterface
        fun onSetupCreativeFailed(name: String?, message: String?) {
            val inAppLayout = getInAppLayout() ?: return

            logger.d("setup creative failed: %d, %s, %s", inAppLayout.campaign.notificationId, name, message)
            val error = InAppManager.InAppError.from(message)
            if (error == null) {
                inAppLayout.actionListener.onClosed(InAppManager.InAppError.SETUP_CAMPAIGN_EXCEPTION, mutableMapOf("msg" to "$name: $message"))
            } else {
                inAppLayout.actionListener.onClosed(error)
            }
        }

        /**
         * Closing is ignored while collapsed, so a repeated close cannot expand the layout again.
         */
        @JavascriptInterface
        fun onClose() {
            val inAppLayout = getInAppLayout() ?: return

            inAppLayout.post {
                if (!inAppLayout.expanded) {
                    logger.d("onClose but collapsed")
                    return@post
                }
                logger.d("onClose")
                inAppLayout.toggle(true)
            }
        }
    }

    companion object {
        /**
         * Alpha on a 0 to 255 scale, so 128 dims to roughly half opacity.
         */
        const val OVERLAY_ALPHA = 128

        // Web view shared between layouts; reused when the same campaign is shown again
        private var webViewRef: WeakReference<InAppWebView>? = null
    }

    private val badge: BadgeLayout
    private val overlay: View
    /**
     * Target state set by toggle before any view changes; the views follow web view visibility.
     */
    private var expanded: Boolean
    private var destroyed: Boolean = false

    init {
        // Forwards badge events to the caller, passing on only the error and not errorProperties.
        // A badge click expands with animation.
        badge = BadgeLayout(context, campaign, object : InAppManager.InAppActionListener {
            override fun onCampaignDisplayed() {
                actionListener.onCampaignDisplayed()
            }

            override fun onClosed(error: InAppManager.InAppError?, errorProperties: Map<String, Any>?) {
                actionListener.onClosed(error)
            }

            override fun onError(tr: Throwable?) {
                actionListener.onError(tr)
            }

            override fun onBadgeClicked() {
                toggle(true)
            }
        }, triggeredByCondition = false)
        expanded = campaign.expanded
        overlay = View(context).also {
            if (campaign.showOverlay) {
                it.setBackgroundColor(Color.BLACK)
                it.background.alpha = OVERLAY_ALPHA
            } else {
                it.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // Three cases follow. With no live view, one is created. A live view for the same campaign
        // is detached and reused with its page intact. A live view for another campaign is
        // destroyed and replaced.
        var webView: InAppWebView? = webViewRef?.get()
        var isNewWebView = false

        if (webView == null) {
            logger.d("init (new): %s, %s, %s", campaign, actionListener, context)
            // The wrapper starts on the application context, and onAttachedToWindow swaps its base
            // to this layout's context.
            webView = InAppWebView(MutableContextWrapper(context.applicationContext))
            webView.addJavascriptInterface(InAppLayoutJsInterface(), "Android")
            webViewRef = WeakReference(webView)
            isNewWebView = true
        } else {
            (webView.parent as? ViewGroup)?.removeView(webView)
            if (InAppContent.isSameInAppContent(campaign, webView.inAppContent)) {
                logger.d("init (reuse): %b, %s, %s, %s", webView.onPageFinished, campaign, actionListener, context)
            } else {
                logger.d("init (remove and new): %s, %s, %s", campaign, actionListener, context)
                webView.destroy()

                webView = InAppWebView(MutableContextWrapper(context.applicationContext))
                webView.addJavascriptInterface(InAppLayoutJsInterface(), "Android")
                webViewRef = WeakReference(webView)

                isNewWebView = true
            }
        }

        // -1 is MATCH_PARENT for both sizes. Later children draw above earlier ones, so the web
        // view covers the overlay, which covers the badge.
        addView(badge, -1, -1)
        addView(overlay, -1, -1)
        addView(webView, -1, -1)

        // Everything stays hidden until the page reports it has loaded.
        badge.visibility = View.GONE
        overlay.visibility = View.GONE
        webView.visibility = View.GONE

        // A reused view whose page already finished will not call back again, so both handlers are
        // replayed here. A reused view still loading will call the bridge later, and the bridge
        // reaches this layout through the parent.
        if (isNewWebView) {
            webView.load(campaign)
        } else if (webView.onPageFinished) {
            handleOnPageLoaded()
            handleSetupCreativeCompleted()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Posted so the base context changes after attachment completes. The check skips it if the
        // layout was detached in the meantime.
        post {
            if (!isAttachedToWindow) return@post

            ((webViewRef?.get()?.context) as? MutableContextWrapper)?.setBaseContext(context)
        }
    }

    fun getBadge(): BadgeLayout = badge

    fun getExpanded(): Boolean = expanded

    /**
     * Safe to call twice. Clearing the shared reference makes the next layout build a fresh web
     * view.
     */
    fun destroy() {
        if (destroyed) return

        destroyed = true

        try {
            webViewRef?.get()?.destroy()
            logger.d("destroy")
        } catch (e: Throwable) {
            logger.d(e, "destroy failed")
        } finally {
            webViewRef = null
        }
    }

    /**
     * Called from the bridge thread, so the visibility change goes to the main thread.
     */
    private fun handleOnPageLoaded() {
        post {
            showUI()
        }
    }

    private fun handleSetupCreativeCompleted() {
        logger.d("setup creative completed: %d", campaign.notificationId)
        actionListener.onCampaignDisplayed()
    }

    private fun showUI() {
        badge.visibility = View.VISIBLE

        // The flag is cleared so that toggle flips it back to true. The web view is still GONE at
        // this point, so the expand branch runs.
        if (expanded) {
            expanded = false
            toggle(triggeredByCondition)
        }
    }

    /**
     * With animated false, staticToggle swaps visibilities at once. With true, the change fades
     * and also logs a toggle event.
     */
    private fun toggle(animated: Boolean) {
        expanded = !expanded

        if (animated) {
            animatedToggle()
        } else {
            staticToggle()
        }
    }

    private fun staticToggle() {
        val webView = webViewRef?.get() ?: return

        // An INVISIBLE web view matches neither branch and nothing changes, though the flag has
        // already flipped.
        if (webView.visibility == View.VISIBLE) {
            badge.visibility = View.VISIBLE
            overlay.visibility = View.GONE
            webView.visibility = View.GONE
        } else if (webView.visibility == View.GONE) {
            badge.visibility = View.GONE

            overlay.visibility = View.VISIBLE
            webView.visibility = View.VISIBLE
        }
    }

    private fun animatedToggle() {
        val webView = webViewRef?.get() ?: return

        if (webView.visibility == View.VISIBLE) {
            logToggleEvent(context, campaign.notificationId, "close")
            animatedCollapse()
            // onClosed fires as the fade begins, before the end action restores the badge.
            if(campaign.killOnCollapse) {
                actionListener.onClosed()
            }
        } else if (webView.visibility == View.GONE) {
            logToggleEvent(context, campaign.notificationId, "open")
            animatedExpand()
        }
    }

    /**
     * The web view and overlay both fade from 0 to 1 over 250 ms. The overlay's animation starts
     * when the web view's does.
     */
    private fun animatedExpand() {
        val webView = webViewRef?.get() ?: return

        badge.visibility = View.GONE
        overlay.visibility = View.VISIBLE

        // View alpha multiplies with the background alpha of 128, so the overlay ends at roughly
        // half-dark, not solid black.
        overlay.alpha = 0f
        webView.visibility = View.VISIBLE
        webView.alpha = 0f

        webView.animate().run {
            withStartAction {
                overlay.animate().run {
                    duration = 250
                    alpha(1f)
                    start()
                }
            }
            alpha(1f)
            duration = 250
            interpolator = DecelerateInterpolator(1f)
            start()
        }
    }

    /**
     * The web view fades out over 250 ms while the overlay fades over 300 ms. The end action fires
     * at 250 ms and hides the overlay before its own fade finishes.
     */
    private fun animatedCollapse() {
        val webView = webViewRef?.get() ?: return

        badge.visibility = View.GONE
        overlay.visibility = View.VISIBLE

        webView.visibility = View.VISIBLE
        webView.alpha = 1f

        webView.animate().run {
            alpha(0f)
            duration = 250
            interpolator = AccelerateInterpolator(1f)
            withStartAction {
                overlay.animate().run {
                    duration = 300
                    alpha(0f)
                    start()
                }
            }
            withEndAction {
                badge.visibility = View.VISIBLE
                overlay.visibility = View.GONE
                // Reads the reference again, so if the layout was destroyed during the fade, no
                // web view is touched.
                webViewRef?.get()?.visibility = View.GONE
            }
            start()
        }
    }

    /**
     * Taken from the badge, which holds the campaign's positioning.
     */
    fun getTopMargin(): Int {
        return badge.topMargin
    }
}
