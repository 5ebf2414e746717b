/*
 * Shows an HTML in-app campaign as a full-screen layer that switches between a collapsed badge and
 * an expanded WebView, with a dimming overlay and an optional close button. One WebView is kept in
 * a companion weak reference and shared across layout instances. It is reused when the campaign
 * matches and is otherwise destroyed and replaced, and its context wrapper is repointed to
 * whichever layout attaches. After the page loads, showUI reveals the badge and opens the campaign
 * if it starts expanded. Badge clicks, overlay and close-button clicks, and page JavaScript all
 * call toggle, which flips expanded and then runs an animated or static visibility change while
 * reporting to the owner's listener.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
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
import com.minevel.aiqua.sdk.inapp.displayDeepLink
import com.minevel.aiqua.sdk.inapp.logInAppEvent
import com.minevel.aiqua.sdk.inapp.logToggleEvent
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger
import com.syleza.qg.R
import java.lang.ref.WeakReference
import org.json.JSONException

@SuppressLint("ViewConstructor", "AddJavascriptInterface", "SetJavaScriptEnabled", "JavascriptInterface")
class CustomInAppLayout(
    context: Context,
    private val campaign: InAppContent,
    private val customInAppActionListener: CustomInAppActionListener,
    private val triggeredByCondition: Boolean
) : RelativeLayout(context) {
    companion object {
        /**
         * Static, so only one campaign WebView is live at a time and a new layout takes it over
         * from the previous one; weak, so the WebView can be collected once no layout holds it.
         */
        private var webViewRef: WeakReference<CustomInAppWebView>? = null
        /**
         * Alpha on the 0–255 scale used by Drawable, so 128 dims the screen by about half.
         */
        const val OVERLAY_ALPHA = 128
    }
    /**
     * Makes destroy run at most once per instance.
     */
    private var destroyed = false

    /**
     * Forwards badge events to the owner's listener; a badge click expands the campaign with
     * animation.
     */
    val badge = BadgeLayout(
        context,
        campaign,
        object : InAppManager.InAppActionListener {
            override fun onCampaignDisplayed() {
                customInAppActionListener.onCampaignDisplayed()
            }

            override fun onBadgeClicked() {
                toggle(true)
            }

            override fun onClosed(error: InAppManager.InAppError?, errorProperties: Map<String, Any>?) {
                customInAppActionListener.onClosed(error, errorProperties)
            }

            override fun onError(throwable: Throwable?) {
                customInAppActionListener.onError(throwable)
            }
        },
        false
    )

    private val overlay = View(context)
    private val inAppCustomCloseButton = CloseButton(context)
    /**
     * Flipped by toggle before any view changes, so it holds the target state even while an
     * animation is still running.
     */
    var expanded = campaign.expanded
        private set

    val topMargin get() = badge.topMargin

    interface CustomInAppActionListener {
        fun onCampaignDisplayed()

        fun onError(throwable: Throwable?)

        fun onClosed(error: InAppManager.InAppError? = null, errorProperties: Map<String, Any>? = null)

        fun onClosePermanently()
    }

    /**
     * Runs either as the load callback of a new or still-loading WebView, or directly for a reused
     * WebView whose page has already finished.
     */
    private val onPageLoadedRunnable = Runnable {
        showUI()
        customInAppActionListener.onCampaignDisplayed()
    }

    init {
        id = R.id.inapp_html
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay.setOnClickListener {
            if (expanded) {
                MinevelLogger.d("close (overlay clicked)")
                toggle(true)
            } else {
                MinevelLogger.d("close (overlay clicked) but collapsed")
            }
        }
        clipToPadding = false

        if (campaign.showOverlay) {
            overlay.setBackgroundColor(Color.BLACK)
            overlay.background.alpha = OVERLAY_ALPHA
        } else {
            overlay.setBackgroundColor(Color.TRANSPARENT)
        }

        var webView = webViewRef?.get()
        var newWebView = false
        if (webView == null) {
            MinevelLogger.d("init (new): %s, %s", campaign, context)
            // Wrapping the application context lets the WebView outlive an activity without
            // holding it; onAttachedToWindow later swaps the base context to this layout's
            // context.
            webView = CustomInAppWebView(MutableContextWrapper(context.applicationContext))
            webView.addJavascriptInterface(CustomInAppLayoutJsInterface(), "aiqMobileSdk")
            webViewRef = WeakReference(webView)
            newWebView = true
        } else {
            (webView.parent as? ViewGroup)?.removeView(webView)
            // Matching content keeps the loaded page; otherwise the old WebView is destroyed and a
            // fresh one replaces it in the shared reference.
            if (InAppContent.isSameInAppContent(campaign, webView.inAppContent)) {
                MinevelLogger.d("init (reuse): %b, %s, %s", webView.onPageFinished, campaign, context)
            } else {
                MinevelLogger.d("init (remove and new): %s, %s", campaign, context)
                webView.destroy()
                webView = CustomInAppWebView(MutableContextWrapper(context.applicationContext))
                webView.addJavascriptInterface(CustomInAppLayoutJsInterface(), "aiqMobileSdk")
                webViewRef = WeakReference(webView)
                newWebView = true
            }
        }

        val webLayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val margin = resources.getDimension(R.dimen.web_view_margin).toInt()
        webLayoutParams.setMargins(margin, margin, margin, margin)
        webLayoutParams.addRule(CENTER_IN_PARENT)
        webView.layoutParams = webLayoutParams

        inAppCustomCloseButton.id = R.id.inapp_dismiss_button
        inAppCustomCloseButton.setDrawable(false)
        inAppCustomCloseButton.setOnClickListener {
            if (expanded) {
                MinevelLogger.d("close (close button clicked)")
                toggle(true)
            } else {
                MinevelLogger.d("close (close button clicked) but collapsed")
            }
        }

        val closeButtonSize = Dimension(context).closeButtonSize.toInt()
        val closeButtonParams = LayoutParams(closeButtonSize, closeButtonSize)
        // Anchors the close button to the top-end corner of the WebView, inset by the close-button
        // margin.
        closeButtonParams.addRule(ALIGN_TOP, webView.id)
        closeButtonParams.addRule(ALIGN_END, webView.id)
        val closeButtonMargin = resources.getDimension(R.dimen.creative_close_button_margin).toInt()
        closeButtonParams.setMargins(0, closeButtonMargin, closeButtonMargin, 0)
        inAppCustomCloseButton.layoutParams = closeButtonParams

        // Order of addView sets z-order: overlay at the bottom, then WebView, close button, and
        // the badge on top.
        addView(overlay)
        addView(webView)
        addView(inAppCustomCloseButton)
        addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Everything stays hidden until the page has loaded; showUI then reveals the badge.
        inAppCustomCloseButton.visibility = GONE
        overlay.visibility = GONE
        webView.visibility = GONE
        badge.visibility = GONE

        // A new WebView, or a reused one still loading, calls back once its page loads. A reused
        // one whose page is done shows right away.
        if (newWebView || !webView.onPageFinished) {
            webView.load(campaign, onPageLoadedRunnable)
        } else {
            onPageLoadedRunnable.run()
        }
    }

    /**
     * Page JavaScript calls this as aiqMobileSdk.sendData off the UI thread, so work is posted to
     * the layout. The layout is found through the shared WebView's parent, so the call reaches
     * whichever layout currently hosts it.
     */
    class CustomInAppLayoutJsInterface {
        @JavascriptInterface
        fun sendData(deepLink: String, eventName: String, collapse: Boolean, closePermanent: Boolean) {
            val layout = webViewRef?.get()?.parent as? CustomInAppLayout ?: return
            layout.post {
                if (layout.expanded) {
                    try {
                        // Any deep link or permanent close also collapses, not only an explicit
                        // collapse.
                        if (collapse || deepLink.isNotEmpty() || closePermanent) {
                            layout.toggle(true)
                        }
                        if (eventName.isNotEmpty()) {
                            logInAppEvent(layout.context, eventName, layout.campaign.notificationId)
                        }
                        // When both kill flags are set, the collapse above already made
                        // animatedToggle call onClosed, so a permanent close skips it here.
                        // Example: closePermanent=true, killOnDeepLinkClick=true,
                        // killOnCollapse=true gives false || ... and no second onClosed. A deep
                        // link ends the campaign here only when killOnDeepLinkClick is set without
                        // killOnCollapse.
                        if ((closePermanent && !(layout.campaign.killOnDeepLinkClick && layout.campaign.killOnCollapse)) || (deepLink.isNotEmpty() && layout.campaign.killOnDeepLinkClick && !layout.campaign.killOnCollapse)) {
                            layout.customInAppActionListener.onClosed()
                        }
                        if (closePermanent) {
                            layout.campaign.closePermanent = true
                            layout.customInAppActionListener.onClosePermanently()
                        }
                        // The deep link is stored and displayDeepLink is called on every action,
                        // even when the link is empty.
                        layout.campaign.deepLink = deepLink
                        displayDeepLink(layout.context, layout.campaign)
                    } catch (e: JSONException) {
                        MinevelLogger.e(e, "Send custom inApp data exception")
                    }
                } else {
                    MinevelLogger.d("action button clicked but collapsed")
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted to the next loop pass and rechecked, since the view may detach before the
        // runnable runs; then the shared WebView's context points to this layout's context.
        post {
            if (isAttachedToWindow) {
                (webViewRef?.get()?.context as? MutableContextWrapper)?.baseContext = context
            }
        }
    }

    /**
     * The shared reference is cleared even if destroy throws, so the next layout builds a new
     * WebView.
     */
    fun destroy() {
        if (!destroyed) {
            destroyed = true
            try {
                webViewRef?.get()?.destroy()
                MinevelLogger.d("destroy")
            } catch (t: Throwable) {
                MinevelLogger.d(t, "destroy failed")
            } finally {
                webViewRef = null
            }
        }
    }

    /**
     * Resetting expanded to false lets toggle flip it back to true and open. Opening animates only
     * when a condition triggered the campaign.
     */
    private fun showUI() {
        badge.visibility = VISIBLE
        if (expanded) {
            expanded = false
            toggle(triggeredByCondition)
        }
    }

    /**
     * Both paths choose open or close from the WebView's visibility, not from expanded.
     */
    private fun toggle(animate: Boolean) {
        expanded = !expanded
        if (animate) {
            animatedToggle()
        } else {
            staticToggle()
        }
    }

    private fun animatedToggle() {
        val webView = webViewRef?.get() ?: return
        // A WebView that is INVISIBLE matches neither branch, so nothing changes on screen.
        if (webView.visibility == VISIBLE) { // close in-app
            logToggleEvent(context, campaign.notificationId, "close")
            animatedCollapse()

            // With both kill flags set, collapsing ends the campaign for the owner.
            if (campaign.killOnDeepLinkClick && campaign.killOnCollapse) {
                customInAppActionListener.onClosed()
            }
        } else if (webView.visibility == GONE) { // open in-app
            logToggleEvent(context, campaign.notificationId, "open")
            animatedExpand()
        }
    }

    private fun animatedCollapse() {
        val webView = webViewRef?.get() ?: return
        // Reset so the fade always starts from full opacity.
        webView.alpha = 1f

        val viewPropertyAnimatorCompat = webView.animate()
        viewPropertyAnimatorCompat.alpha(0f)
        viewPropertyAnimatorCompat.duration = 250
        viewPropertyAnimatorCompat.interpolator = DecelerateInterpolator(1f)
        // At start, the close button disappears at once and the overlay fades over 300 ms, longer
        // than the WebView's 250 ms.
        viewPropertyAnimatorCompat.withStartAction {
            inAppCustomCloseButton.visibility = GONE

            val overlayVPA = overlay.animate()
            overlayVPA.duration = 300
            overlayVPA.alpha(0f)
            overlayVPA.start()
        }
        // Visibility flips only after the fade, so the WebView stays on screen while it fades out.
        viewPropertyAnimatorCompat.withEndAction {
            webView.visibility = GONE
            overlay.visibility = GONE
            badge.visibility = VISIBLE
        }
        viewPropertyAnimatorCompat.start()
    }

    private fun animatedExpand() {
        val webView = webViewRef?.get() ?: return
        // Made visible at alpha 0 so the views can fade in from transparent.
        overlay.visibility = VISIBLE
        overlay.alpha = 0f

        webView.visibility = VISIBLE
        webView.alpha = 0f

        val viewPropertyAnimatorCompat = webView.animate()
        viewPropertyAnimatorCompat.alpha(1f)
        viewPropertyAnimatorCompat.duration = 250
        viewPropertyAnimatorCompat.interpolator = DecelerateInterpolator(1f)
        viewPropertyAnimatorCompat.withStartAction {
            badge.visibility = GONE

            val overlayVPA = overlay.animate()
            overlayVPA.duration = 250
            overlayVPA.alpha(1f)
            overlayVPA.start()

            // alphaBy(1f) from 0 ends at 1. A ViewPropertyAnimator starts on its own on the next
            // frame, so no start call is needed.
            if (campaign.creativeCloseButton) {
                inAppCustomCloseButton.alpha = 0.0f
                inAppCustomCloseButton.visibility = VISIBLE

                val closeButtonVPA = inAppCustomCloseButton.animate()
                closeButtonVPA.duration = 250
                closeButtonVPA.alphaBy(1f)
            }
        }
        viewPropertyAnimatorCompat.start()
    }

    /**
     * Path without animation. Alpha is reset on open because an earlier animated collapse leaves
     * the WebView at alpha 0.
     */
    private fun staticToggle() {
        val webView = webViewRef?.get() ?: return

        if (webView.visibility == VISIBLE) { // close in-app
            webView.visibility = GONE
            overlay.visibility = GONE
            badge.visibility = VISIBLE
        } else if (webView.visibility == GONE) { // open in-app
            badge.visibility = GONE
            overlay.visibility = VISIBLE
            webView.alpha = 1f
            webView.visibility = VISIBLE
            if (campaign.creativeCloseButton) {
                inAppCustomCloseButton.visibility = VISIBLE
            }
        }
    }
}
