/*
 * Configures a WebView for campaign HTML with JavaScript and DOM storage on, zoom off, a
 * transparent background and long presses consumed. load stores the content, clears onPageFinished
 * and installs a client. When the page finishes, the client sets the flag, injects a fixed
 * viewport and a document click handler, then runs the caller's runnable. The click handler
 * forwards deep-link, close and event attributes to the aiqMobileSdk interface. destroy runs only
 * once and is deferred, and detaching rebinds a MutableContextWrapper context to the application
 * context.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.syleza.qg.R

internal class InAppWebView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {
    /**
     * CustomInAppLayout reads this to choose between reusing a cached page and reloading it.
     */
    var onPageFinished = false
        private set
    var inAppContent: InAppContent? = null
        private set
    private var destroyed = false

    init {
        id = R.id.inapp_custom
        isLongClickable = true
        // Returning true consumes every long press, so the page gets no selection or context
        // handling.
        setOnLongClickListener { true }
        setBackgroundColor(Color.TRANSPARENT)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
    }

    /**
     * Resetting to the application context means the cached view stops referencing the activity it
     * was shown in once it leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Loggers.d("detached: %s, %s", context, this)
        (context as? MutableContextWrapper)?.setBaseContext(context.applicationContext)
    }

    /**
     * The flag is set at once, so a second call only logs. super.destroy runs later, through a
     * nested runOnMainThread given 3000, and any throwable it raises is logged.
     */
    override fun destroy() {
        if (destroyed) {
            Loggers.d("destroy but already destroyed: %s", this)
        } else {
            Loggers.d("arrange destroy: %s", this)
            destroyed = true

            MinevelUtil.runOnMainThread {
                MinevelUtil.runOnMainThread(3000) {
                    try {
                        Loggers.d("destroy: %s", this)
                        super.destroy()
                    } catch (throwable: Throwable) {
                        Loggers.d(throwable, "destroy failed: %s", this)
                    }
                }
            }
        }
    }

    fun load(inAppContent: InAppContent, onPageFinishedRunnable: Runnable) {
        Loggers.d("load: %s, %s", inAppContent, this)
        this.inAppContent = inAppContent
        // Cleared so a reused view is not treated as finished until the new content completes.
        onPageFinished = false

        webChromeClient = WebChromeClient()
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                this@InAppWebView.onPageFinished = true
                // The viewport meta is added after load, fixing scale at 0.95 and disabling user
                // scaling.
                loadUrl("javascript:var meta = document.createElement('meta');" +
                        "meta.setAttribute('name', 'viewport');" +
                        "meta.setAttribute('content', 'width=device-width, initial-scale=0.95, maximum-scale=0.95, user-scalable=no');" +
                        "document.getElementsByTagName('head')[0].appendChild(meta);")
                // preventDefault stops normal link handling. Absent attributes become empty
                // strings and false values, which JsBridge treats as no deep link, no event and no
                // close.
                loadUrl("javascript:document.addEventListener('click',function(e) {" +
                        "e.preventDefault();" +
                        "var target = e.target || e.srcElement;" +
                        "var dl = \"\";" +
                        "if (target.hasAttribute(\"aiq-deeplink\")) {" +
                        "dl = target.getAttribute('aiq-deeplink');" +
                        "}" +
                        "var close = target.hasAttribute(\"aiq-close\");" +
                        "var closePermanent = target.hasAttribute('aiq-close-kill');" +
                        "var eventName = \"\";" +
                        "if (target.hasAttribute(\"aiq-event-name\")) {" +
                        "eventName = target.getAttribute(\"aiq-event-name\");" +
                        "}" +
                        "aiqMobileSdk.sendData(dl, eventName, close, closePermanent);" +
                        "},false);")
                // The runnable runs after both injections, so the click handler is in place before
                // the layout shows anything.
                onPageFinishedRunnable.run()
            }
        }
        // The HTML comes from the campaign string, decoded as UTF-8, with relative resources
        // resolved against the base URL.
        loadDataWithBaseURL("https://google.com", inAppContent.htmlCreative, "text/html", "UTF-8", "")
    }
}
