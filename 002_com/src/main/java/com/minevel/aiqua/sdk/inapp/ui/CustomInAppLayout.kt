/*
 * Shows an HTML in-app campaign inside a web view over an optional dimming overlay, with a close
 * button and a badge that appears while the campaign is collapsed. A single web view is held in a
 * companion weak reference and reused across layouts when the campaign content matches; otherwise
 * it is destroyed and rebuilt. The constructor adds every child hidden, then either loads the page
 * or runs pageReadyAction at once, which shows the badge and expands when needed. Each toggle
 * flips `expanded` and then animates, or instantly switches visibility, based on whether the web
 * view is currently visible. Page scripts call JsBridge, which posts back to the UI thread to
 * collapse, log events, close or dismiss, and pass the deep link on.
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
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.minevel.aiqua.sdk.InAppCampaignManager.InAppCallback
import com.minevel.aiqua.sdk.InAppCampaignManager.InAppError
import com.minevel.aiqua.sdk.inapp.InAppUtils
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger.Loggers
import com.syleza.qg.R
import java.lang.ref.WeakReference
import org.json.JSONException

/**
 * triggeredByCondition decides whether the first expansion, done in showBadge, is animated or
 * applied instantly.
 */
internal class CustomInAppLayout(
  context: Context,
  private val campaign: InAppContent,
  private val listener: CustomInAppActionListener,
  private val triggeredByCondition: Boolean
) : RelativeLayout(context) {

  /**
   * The badge's onDismissed callback toggles expansion with animation, so the badge acts as the
   * control that reopens the campaign.
   */
  val badge: BadgeLayout
  private val overlayView: View = View(context)
  private val closeButton: CloseButton = CloseButton(context)

  /**
   * Guards destroy() so that each layout destroys the shared web view at most once.
   */
  private var destroyed: Boolean = false

  private var insetsController: WindowInsetsControllerCompat? = null

  /**
   * Starts from expandedByDefault, but showBadge resets it before toggling. For example, true
   * becomes false and is then flipped back to true as the web view is shown.
   */
  var expanded: Boolean = campaign.expandedByDefault
    private set

  /**
   * Re-applies insets to the root view and the shared web view whenever controllable insets
   * change; it is registered only while attached.
   */
  private val insetsListener =
    WindowInsetsControllerCompat.OnControllableInsetsChangedListener { _, _ ->
      InAppUtils.applyInsets(rootView, sharedWebViewRef?.get(), context)
    }

  /**
   * Runs either as the load callback of a loading web view, or directly when a reused view's page
   * has already finished.
   */
  private val pageReadyAction = Runnable {
    showBadge()
    listener.onShown()
  }

  init {

    // create badge
    this.badge =
      BadgeLayout(
        context,
        campaign,
        object : InAppCallback {
          override fun onDisplayed() {
            this@CustomInAppLayout.listener.onShown()
          }

          override fun onDismissed() {

            // manually toggle expansion
            // update expanded variable too
            toggleExpanded(true)
          }

          override fun onClosed(error: InAppError?, errorProperties: Map<*, *>?) {
            this@CustomInAppLayout.listener.onClosed(error, errorProperties)
          }

          override fun onError(throwable: Throwable) {
            this@CustomInAppLayout.listener.onError(throwable)
          }
        },
        false
      )

    // create overlay
    id = R.id.inapp_html
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    overlayView.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    overlayView.setOnClickListener { onOverlayClicked() }
    clipToPadding = false
    if (campaign.showOverlay) {
      overlayView.setBackgroundColor(Color.BLACK)
      overlayView.background.alpha = 128 // 50% alpha
    } else {
      overlayView.setBackgroundColor(Color.TRANSPARENT)
    }

    // create web view
    var webView = sharedWebViewRef?.get()
    // a new web view has to load the campaign, a reused one is only shown once its page finished
    var isNewWebView = false
    if (webView == null) {
      Loggers.d("init (new): %s, %s", campaign, context)
      // The wrapper holds the application context, not this layout's context.
      // restoreWrapperBaseContext later rebases it onto the layout's context after attach.
      val wrapper = MutableContextWrapper(context.applicationContext)
      webView = InAppWebView(wrapper).apply {
        addJavascriptInterface(JsBridge(), "aiqMobileSdk")
      }
      sharedWebViewRef = WeakReference(webView)
      isNewWebView = true
    } else {
      // after removed by this@CustomInAppLayout, parent will be null
      if (webView.parent != null) {
        (webView.parent as? ViewGroup)?.removeView(webView)
      }

      // A matching campaign keeps the existing view and its loaded page. Any other campaign
      // destroys that view and builds a fresh one, replacing the shared reference.
      if (InAppContent.isSameContent(campaign, webView.inAppContent)) {
        Loggers.d("init (reuse): %b, %s, %s", webView.onPageFinished, campaign, context)
      } else {
        Loggers.d("init (remove and new): %s, %s", campaign, context)
        webView.destroy()
        val wrapper = MutableContextWrapper(context.applicationContext)
        webView = InAppWebView(wrapper).apply {
          addJavascriptInterface(JsBridge(), "aiqMobileSdk")
        }
        sharedWebViewRef = WeakReference(webView)
        isNewWebView = true
      }
    }

    // Width fills the parent, height follows the content, and the view is centered with the same
    // margin on all four sides.
    val webViewLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    val margin = context.resources.getDimension(R.dimen.web_view_margin).toInt()
    webViewLayoutParams.setMargins(margin, margin, margin, margin)
    webViewLayoutParams.addRule(CENTER_IN_PARENT)
    webView.layoutParams = webViewLayoutParams

    // create close button
    closeButton.id = R.id.inapp_dismiss_button
    closeButton.setDrawable(false)

    closeButton.setOnClickListener { onCloseClicked() }
    val dimensions = Dimensions(context)

    val closeButtonSize = dimensions.closeButtonSize.toInt()

    val closeButtonLayoutParams = LayoutParams(closeButtonSize, closeButtonSize)
    // Pins the button to the web view's top-end corner, inset by the button margin from the top
    // and end.
    closeButtonLayoutParams.addRule(ALIGN_TOP, webView.id)
    closeButtonLayoutParams.addRule(ALIGN_END, webView.id)
    val closeButtonMargin = context.resources.getDimension(R.dimen.creative_close_button_margin).toInt()
    closeButtonLayoutParams.setMargins(0, closeButtonMargin, closeButtonMargin, 0)
    closeButton.layoutParams = closeButtonLayoutParams

    // Insertion order sets the z-order: the overlay at the bottom, then the web view, the close
    // button, and the full-size badge on top.
    addView(overlayView)
    addView(webView)
    addView(closeButton)
    addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    // Everything starts hidden; pageReadyAction and the toggles decide what becomes visible.
    closeButton.visibility = View.GONE
    overlayView.visibility = View.GONE
    webView.visibility = View.GONE
    badge.visibility = View.GONE

    // A new view, or a reused view whose page has not finished, loads the campaign and runs
    // pageReadyAction once its page is ready. A reused view whose page already finished is shown
    // at once.
    if (isNewWebView || !webView.onPageFinished) {
      webView.load(campaign, pageReadyAction)
    } else {
      pageReadyAction.run()
    }
  }

  /**
   * Makes the badge visible first. If the campaign should start expanded, clearing the flag lets
   * toggleExpanded flip it back to true and show the web view.
   */
  private fun showBadge() {
    badge.visibility = View.VISIBLE
    if (expanded) {
      expanded = false
      toggleExpanded(triggeredByCondition)
    }
  }

  /**
   * Flips the flag before acting. The direction is then chosen from the web view's visibility, not
   * from the flag.
   */
  private fun toggleExpanded(animation: Boolean) {
    expanded = !expanded
    if (animation) {
      handleToggle()
    } else {
      toggleWithoutAnimation()
    }
  }

  private fun handleToggle() {
    val webView = sharedWebViewRef?.get() ?: return
    if (webView.visibility == View.VISIBLE) {
      InAppUtils.logToggleEvent(context, campaign.campaignId, "close")
      animateCollapse()
      // With both autoClose and closeOnCollapse set, onClosed fires as the collapse starts, before
      // the fade finishes.
      if (campaign.autoClose && campaign.closeOnCollapse) {
        listener.onClosed()
      }
    } else if (webView.visibility == View.GONE) {
      InAppUtils.logToggleEvent(context, campaign.campaignId, "open")
      animateExpand()
    }
  }

  /**
   * A 250 ms fade-out. The start action hides the close button and fades the overlay over 300 ms;
   * the end action hides the web view and overlay and shows the badge.
   */
  private fun animateCollapse() {
    val webView = sharedWebViewRef?.get() ?: return

    webView.alpha = 1f
    webView.animate()
      .alpha(0f)
      .setDuration(250)
      .setInterpolator(DecelerateInterpolator(1f))
      .withStartAction { onCollapseStart() }
      .withEndAction { onCollapseEnd(webView) }
      .start()
  }

  /**
   * The web view and overlay are made visible at alpha 0 first so they can fade in. The overlay
   * fade and close-button reveal happen in onExpandStart.
   */
  private fun animateExpand() {
    val webView = sharedWebViewRef?.get() ?: return

    overlayView.visibility = VISIBLE
    overlayView.alpha = 0f

    webView.visibility = View.VISIBLE
    webView.alpha = 0f

    webView.animate()
      .alpha(1f)
      .setDuration(250)
      .setInterpolator(DecelerateInterpolator(1f))
      .withStartAction { onExpandStart() }
      .start()
  }

  /**
   * Produces the same end states as the animated path with no fades. Alpha is reset to 1 because
   * an earlier collapse animation leaves it at 0.
   */
  private fun toggleWithoutAnimation() {
    val webView = sharedWebViewRef?.get() ?: return
    if (webView.visibility == View.VISIBLE) {
      webView.visibility = View.GONE
      overlayView.visibility = View.GONE
      badge.visibility = View.VISIBLE
    } else if (webView.visibility == View.GONE) {
      badge.visibility = View.GONE
      overlayView.visibility = View.VISIBLE
      webView.alpha = 1f
      webView.visibility = View.VISIBLE
      if (campaign.showCloseButton) {
        closeButton.visibility = View.VISIBLE
      }
    }
  }

  /**
   * Outside taps act only while expanded; when collapsed they are only logged.
   */
  private fun onOverlayClicked() {
    if (expanded) {
      Loggers.d("close (overlay clicked)")
      toggleExpanded(true)
    } else {
      Loggers.d("close (overlay clicked) but collapsed")
    }
  }

  /**
   * Close-button taps follow the same rule as overlay taps: they collapse only when expanded.
   */
  private fun onCloseClicked() {
    if (expanded) {
      Loggers.d("close (close button clicked)")
      toggleExpanded(true)
    } else {
      Loggers.d("close (close button clicked) but collapsed")
    }
  }

  /**
   * Delegates to the badge's own top margin.
   */
  val topMargin: Int
    get() = badge.topMargin

  /**
   * Runs from a post in onAttachedToWindow and re-checks attachment, since the layout may detach
   * before the posted call runs.
   */
  private fun restoreWrapperBaseContext() {
    if (isAttachedToWindow) {
      val newBase = sharedWebViewRef?.get()?.context
      if (newBase is MutableContextWrapper) {
        newBase.setBaseContext(context)
      }
    }
  }

  private fun onCollapseStart() {
    closeButton.visibility = View.GONE
    overlayView.animate().setDuration(300).alpha(0f).start()
  }

  private fun onCollapseEnd(webView: InAppWebView) {
    webView.visibility = View.GONE
    overlayView.visibility = View.GONE
    badge.visibility = View.VISIBLE
  }

  private fun onExpandStart() {
    badge.visibility = View.GONE
    overlayView.animate().setDuration(250).alpha(1f).start()
    if (campaign.showCloseButton) {
      closeButton.alpha = 0f
      closeButton.visibility = View.VISIBLE
      closeButton.animate().setDuration(250).alphaBy(1f)
    }
  }

  /**
   * The insets listener is added only when InAppUtils.shouldListenInsets allows it and a root view
   * exists; the controller is kept so detach can remove it.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    post { restoreWrapperBaseContext() }
    if (InAppUtils.shouldListenInsets(context)) {
      if (rootView != null) {
        insetsController = ViewCompat.getWindowInsetsController(rootView)
        insetsController?.addOnControllableInsetsChangedListener(insetsListener)
      }
    }
  }

  /**
   * Mirrors onAttachedToWindow by removing the listener and dropping the controller under the same
   * conditions.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    if (InAppUtils.shouldListenInsets(context)) {
      if (rootView != null) {
        insetsController?.removeOnControllableInsetsChangedListener(insetsListener)
        insetsController = null
      }
    }
  }

  /**
   * Destroys the shared web view and always clears the companion reference in finally, so the next
   * layout builds a new view. Failures are only logged.
   */
  fun destroy() {
    if (destroyed) {
      return
    }
    destroyed = true
    try {
      sharedWebViewRef?.get()?.destroy()
      Loggers.d("destroy")
    } catch (tr: Throwable) {
      Loggers.d(tr, "destroy failed")
    } finally {
      sharedWebViewRef = null
    }
  }

  interface CustomInAppActionListener {
    fun onShown()

    fun onClosed(error: InAppError? = null, errorProperties: Map<*, *>? = null)

    fun onDismissed()

    fun onError(throwable: Throwable)
  }

  /**
   * Exposed to page scripts as "aiqMobileSdk". Android calls JavascriptInterface methods off the
   * UI thread, so the work is posted to the layout.
   */
  class JsBridge {
    @JavascriptInterface
    fun sendData(
      deepLink: String,
      eventName: String,
      collapse: Boolean,
      closePermanent: Boolean
    ) {
      val webView = sharedWebViewRef?.get()
      // The target layout is found through the shared web view's parent. Calls made while the view
      // is not inside a CustomInAppLayout are ignored.
      val layout = webView?.parent as? CustomInAppLayout ?: return
      layout.post { dispatchAction(layout, collapse, deepLink, closePermanent, eventName) }
    }

    private fun dispatchAction(
      customInAppLayout: CustomInAppLayout,
      shouldCollapse: Boolean,
      deepLink: String,
      shouldDismiss: Boolean,
      eventName: String
    ) {
      // Actions are applied only while expanded; clicks arriving in the collapsed state are logged
      // and dropped.
      if (customInAppLayout.expanded) {
        try {
          // A collapse request, a non-empty deep link, or a permanent close each trigger one
          // animated collapse; `or` evaluates all three operands.
          if (shouldCollapse or (deepLink.isNotEmpty()) or shouldDismiss) customInAppLayout.toggleExpanded(
            true
          )
          if (eventName.isNotEmpty()) {
            InAppUtils.logCustomEvent(customInAppLayout.context, eventName, customInAppLayout.campaign.campaignId)
          }

          // For a deep link, onClosed is sent here only when closeOnCollapse is off. For a permanent
          // close, it is sent here unless autoClose and closeOnCollapse are both on. In those cases
          // handleToggle has already sent onClosed during the collapse.
          if ((deepLink.isNotEmpty() && customInAppLayout.campaign.autoClose && !customInAppLayout.campaign.closeOnCollapse) or
            (shouldDismiss && !(customInAppLayout.campaign.autoClose && customInAppLayout.campaign.closeOnCollapse))) {
            customInAppLayout.listener.onClosed()
          }

          if (shouldDismiss) {
            // Marks the campaign as closed for good before notifying the listener of the
            // dismissal.
            customInAppLayout.campaign.setClosePermanent(true)
            customInAppLayout.listener.onDismissed()
          }

          // The deep link is stored even when empty, then the campaign is handed to
          // handleCampaignAction.
          customInAppLayout.campaign.setDeepLink(deepLink)

          InAppUtils.handleCampaignAction(customInAppLayout.context, customInAppLayout.campaign)

        } catch (e: JSONException) {
          Loggers.e(e, "Send custom inApp data exception")
        }
      } else {
        Loggers.d("action button clicked but collapsed")
      }
    }
  }

  companion object {

    /**
     * Shared by every layout and by JsBridge. Being weak, it does not by itself keep the web view
     * alive.
     */
    private var sharedWebViewRef: WeakReference<InAppWebView>? = null
  }
}
