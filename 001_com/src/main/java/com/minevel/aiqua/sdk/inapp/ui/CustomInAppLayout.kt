/*
 * Shows an HTML in-app campaign as a full-screen layout that switches between a collapsed badge
 * and an expanded web view. The layout stacks a dimming overlay, a shared web view, a close button
 * and the badge. The web view is kept in a companion weak reference, so a later layout for
 * matching content can take it over without reloading. Construction either loads the HTML or, if
 * the cached page already finished, runs the ready callback at once. Overlay and close-button
 * clicks, badge dismissal and JsBridge calls from page script all go through toggle, and outcomes
 * are reported to the CustomInAppActionListener.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.inapp.logInAppEvent
import com.minevel.aiqua.sdk.inapp.logInAppToggled
import com.minevel.aiqua.sdk.inapp.showCampaign
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger.Loggers
import com.syleza.qg.R
import org.json.JSONException
import java.lang.ref.WeakReference

internal class CustomInAppLayout(
    context: Context,
    private val campaign: InAppContent,
    private val listener: CustomInAppActionListener,
    private val triggeredByCondition: Boolean
) : RelativeLayout(context) {
    /**
     * Badge callbacks: opening reports the campaign as shown, badge dismissal flips the layout
     * with animation, and close or error results are passed straight to the listener.
     */
    private val badge: BadgeContainer = BadgeContainer(
            context, campaign, object : InAppManager.CloseListener {
        override fun onOpened() {
            listener.onShown()
        }

        override fun onDismissed() {
            toggle(true)
        }

        override fun onClosed(error: InAppManager.CampaignError?, errorProperties: Map<String, Any>?) {
            listener.onFailed(error, errorProperties)
        }

        override fun onError(throwable: Throwable) {
            listener.onError(throwable)
        }

    }, false)
    private val overlay: View = View(context)
    private val closeButton = CloseButton(context)
    /**
     * Starts from the campaign's expanded flag, but nothing is visible until onPageLoaded resets
     * it to false and toggles it, so the flag and the views end up in step.
     */
    private var expanded: Boolean = campaign.expanded
    private var destroyed = false

    /**
     * Runs when the page finishes loading, or immediately when a cached view already finished. It
     * reveals the badge, may expand, and then reports onShown.
     */
    private val onReadyRunnable = Runnable {
        onPageLoaded()
        listener.onShown()
    }

    init {
        id = R.id.inapp_html
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        overlay.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // Clicks only collapse while expanded, and a collapse leaves the overlay GONE at its end.
        overlay.setOnClickListener {
            if (expanded) {
                Loggers.d("close (overlay clicked)")
                toggle(animated = true)
            } else {
                Loggers.d("close (overlay clicked) but collapsed")
            }
        }
        clipToPadding = false
        if (campaign.showOverlay) {
            overlay.setBackgroundColor(Color.BLACK)
            // The background drawable's alpha of 128 out of 255 gives roughly half-opaque black.
            overlay.background.alpha = 128
        } else {
            overlay.setBackgroundColor(Color.TRANSPARENT)
        }

        val fromCache: Boolean
        // There are three cases: no cached view means create one; a cached view with matching
        // content is reused; a cached view with other content is destroyed and replaced.
        var webView = cachedWebView?.get()
        if (webView == null) {
            Loggers.d("init (new): %s, %s", campaign, context)
            // The view wraps the application context in a MutableContextWrapper, so it is not
            // bound to one activity. onAttachedToWindow swaps in this layout's context, and
            // InAppWebView's detach swaps it back.
            webView = InAppWebView(MutableContextWrapper(context.applicationContext))
            webView.addJavascriptInterface(JsBridge(), "aiqMobileSdk")
            cachedWebView = WeakReference(webView)
            fromCache = false
        } else {
            (webView.parent as? ViewGroup)?.removeView(webView)
            if (InAppContent.isSameContent(campaign, webView.inAppContent)) {
                Loggers.d("init (reuse): %b, %s, %s", webView.onPageFinished, campaign, context)
                fromCache = true
            } else {
                Loggers.d("init (remove and new): %s, %s", campaign, context)
                // InAppWebView.destroy only marks the view and schedules the real destroy, so the
                // old view is torn down after the new one is created.
                webView.destroy()
                webView = InAppWebView(MutableContextWrapper(context.applicationContext))
                webView.addJavascriptInterface(JsBridge(), "aiqMobileSdk")
                cachedWebView = WeakReference(webView)
                fromCache = false
            }
        }

        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The view is inset by the same margin on all four sides and centered; its height wraps
        // the page content.
        val margin = context.resources.getDimension(R.dimen.web_view_margin).toInt()
        layoutParams.setMargins(margin, margin, margin, margin)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        webView.layoutParams = layoutParams

        closeButton.id = R.id.inapp_dismiss_button
        closeButton.setDrawable(false)
        closeButton.setOnClickListener {
            if (expanded) {
                Loggers.d("close (close button clicked)")
                toggle(animated = true)
            } else {
                Loggers.d("close (close button clicked) but collapsed")
            }
        }
        val closeButtonSize = BubbleMetrics(context).closeButtonSize().toInt()
        val closeButtonParams = LayoutParams(closeButtonSize, closeButtonSize)
        // The button is pinned to the web view's top and end edges through the id InAppWebView
        // sets on itself. setMargins is (left, top, right, bottom), so the button is inset from
        // the top and right.
        closeButtonParams.addRule(ALIGN_TOP, webView.id)
        closeButtonParams.addRule(ALIGN_END, webView.id)
        val buttonMargin = context.resources.getDimension(R.dimen.creative_close_button_margin).toInt()
        closeButtonParams.setMargins(0, buttonMargin, buttonMargin, 0)
        closeButton.layoutParams = closeButtonParams

        // Add order sets the stacking: the overlay is lowest, then the web view and close button,
        // with the badge on top.
        addView(overlay)
        addView(webView)
        addView(closeButton)
        addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Everything starts hidden; onPageLoaded later reveals the badge.
        closeButton.visibility = View.GONE
        overlay.visibility = View.GONE
        webView.visibility = View.GONE
        badge.visibility = View.GONE

        // A new view, or a reused one whose page never finished, is loaded again. load replaces
        // the client, so only this layout's runnable fires.
        if (!fromCache || !webView.onPageFinished) {
            webView.load(campaign, onReadyRunnable)
        } else {
            onReadyRunnable.run()
        }
    }

    fun getBadge(): BadgeContainer {
        return badge
    }

    fun getTopMargin(): Int {
        return badge.topMargin
    }

    fun getExpanded(): Boolean {
        return expanded
    }

    /**
     * Posting defers the rebind until after attach completes. The second isAttachedToWindow check
     * skips it if the layout was detached in the meantime.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post {
            if (this@CustomInAppLayout.isAttachedToWindow) {
                (cachedWebView?.get()?.context as? MutableContextWrapper)?.setBaseContext(context)
            }
        }
    }

    /**
     * The flag makes repeated calls do nothing. The shared reference is cleared in finally, even
     * if destroy throws, so the next layout builds a fresh view.
     */
    fun destroy() {
        if (!destroyed) {
            destroyed = true

            try {
                cachedWebView?.get()?.destroy()
                Loggers.d("destroy")
            } catch (throwable: Throwable) {
                Loggers.d(throwable, "destroy failed")
            } finally {
                cachedWebView = null
            }
        }
    }

    /**
     * For a campaign that starts expanded, expanded is set to false and toggled back to true, so
     * toggle performs the real expand. It is animated only when triggeredByCondition is true.
     */
    private fun onPageLoaded() {
        badge.visibility = View.VISIBLE
        if (expanded) {
            expanded = false
            toggle(triggeredByCondition)
        }
    }

    /**
     * Only the flag is flipped here. The animated and plain paths choose open or close from the
     * web view's visibility, not from the flag.
     */
    private fun toggle(animated: Boolean) {
        expanded = !expanded

        if (animated) {
            animateToggle()
        } else {
            toggleWithoutAnimation()
        }
    }

    /**
     * Animate open/close with view property animations.
     */
    private fun animateToggle() {
        // Returns without a visual change when the shared view has been collected or cleared by
        // destroy.
        val webView = cachedWebView?.get() ?: return
        if (webView.visibility == View.VISIBLE) {
            logInAppToggled(context, campaign.notificationId, "close")
            animateCollapse()
            // close the campaign when it is killed on collapse
            if (campaign.killOnDeepLinkClick && campaign.killOnCollapse) {
                listener.onFailed()
            }
        } else if (webView.visibility == View.GONE) {
            logInAppToggled(context, campaign.notificationId, "open")
            animateExpand()
        }
    }

    private fun animateCollapse() {
        val webView = cachedWebView?.get() ?: return
        // Reset the alpha value before starting the animation
        webView.alpha = 1f
        // The web view fades over 250 and the overlay over 300. The close button hides at the
        // start, and the GONE and badge switch waits for the end action.
        val animation = webView.animate()
            .alpha(0f)
            .setDuration(250)
            .setInterpolator(DecelerateInterpolator(1f))
            .withStartAction {
                closeButton.visibility = View.GONE

                overlay.animate()
                    .setDuration(300)
                    .alpha(0f)
                    .start()
            }
            .withEndAction {
                webView.visibility = View.GONE
                overlay.visibility = View.GONE

                badge.visibility = View.VISIBLE
            }

        animation.start()
    }

    private fun animateExpand() {
        val webView = cachedWebView?.get() ?: return
        // Alpha is zeroed before making the views VISIBLE, so they fade in instead of flashing at
        // full opacity first.
        overlay.visibility = View.VISIBLE
        overlay.alpha = 0f
        webView.visibility = View.VISIBLE
        webView.alpha = 0f

        webView.animate()
            .alpha(1f)
            .setDuration(250)
            .setInterpolator(DecelerateInterpolator(1f))
            .withStartAction {
                badge.visibility = View.GONE

                overlay.animate()
                    .setDuration(250)
                    .alpha(1f)
                    .start()

                if (campaign.creativeCloseButton) {
                    closeButton.alpha = 0f
                    closeButton.visibility = View.VISIBLE
                    closeButton.animate()
                        .setDuration(250)
                        .alphaBy(1f)
                }
            }
            .start()
    }

    /**
     * Shows or hides the web view without animation
     */
    private fun toggleWithoutAnimation() {
        val webView = cachedWebView?.get() ?: return
        if (webView.visibility == View.VISIBLE) {
            webView.visibility = View.GONE
            overlay.visibility = View.GONE

            badge.visibility = View.VISIBLE
        } else if (webView.visibility == View.GONE) {
            badge.visibility = View.GONE

            overlay.visibility = View.VISIBLE
            // Alpha is restored because an animated collapse leaves the web view at alpha 0.
            webView.alpha = 1f
            webView.visibility = View.VISIBLE
            if (campaign.creativeCloseButton) {
                closeButton.visibility = View.VISIBLE
            }
        }
    }

    // Receives clicks reported by the script injected into the in-app HTML
    class JsBridge {
        /**
         * The script calls this from outside the UI thread, so the work is posted to the layout.
         * The layout is found as the shared web view's parent, so only the layout that currently
         * holds it responds.
         */
        @JavascriptInterface
        fun sendData(deepLink: String, eventName: String, collapse: Boolean, closePermanent: Boolean) {
            val webView = cachedWebView?.get()
            val layout = webView?.parent as? CustomInAppLayout ?: return
            layout.post {
                if (layout.expanded) {
                    try {
                        // A collapse request, a non-empty deep link or a permanent close each
                        // collapse the view, which runs animateToggle's close path.
                        if (collapse || deepLink.isNotEmpty() || closePermanent) {
                            layout.toggle(animated = true)
                        }
                        // log the custom event
                        if (eventName.isNotEmpty()) {
                            layout.context.logInAppEvent(eventName, layout.campaign.notificationId)
                        }
                        // close the campaign on kill or deep link click
                        if ((closePermanent && !(layout.campaign.killOnDeepLinkClick && layout.campaign.killOnCollapse)) || (deepLink.isNotEmpty() && layout.campaign.killOnDeepLinkClick && !layout.campaign.killOnCollapse)) {
                            // Example: closePermanent with killOnDeepLinkClick and killOnCollapse
                            // both true skips this because animateToggle already reported. A deep
                            // link with killOnDeepLinkClick true and killOnCollapse false reports
                            // here.
                            layout.listener.onFailed()
                        }

                        if (closePermanent) {
                            layout.campaign.closePermanent = true
                            layout.listener.onDismissed()
                        }
                        // The deep link is stored even when empty, and showCampaign is called for
                        // every click handled while expanded.
                        layout.campaign.deepLink = deepLink
                        layout.context.showCampaign(layout.campaign)
                    } catch (exception: JSONException) {
                        Loggers.e(exception, "Send custom inApp data exception")
                    }
                } else {
                    Loggers.d("action button clicked but collapsed")
                }
            }
        }
    }

    /**
     * onFailed defaults both arguments to null, so callers can report a close without error
     * details.
     */
    internal interface CustomInAppActionListener {
        fun onShown()
        fun onFailed(error: InAppManager.CampaignError? = null, errorProperties: Map<String, Any>? = null)
        fun onDismissed()
        fun onError(throwable: Throwable)
    }

    /**
     * The static weak reference lets every layout and JsBridge reach the same view without keeping
     * it alive.
     */
    companion object {
        // Web view shared between layouts, reused while it holds the same campaign
        private var cachedWebView: WeakReference<InAppWebView>? = null
    }
}
