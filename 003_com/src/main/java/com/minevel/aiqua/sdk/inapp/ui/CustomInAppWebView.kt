/*
 * Hosts an HTML in-app creative in a transparent, non-zoomable WebView with JavaScript and DOM
 * storage enabled. load stores the content, resets onPageFinished and installs fresh clients. When
 * the page finishes, the client injects a viewport tag and a click handler, sets the flag and runs
 * the caller's Runnable. destroy guards itself with the destroyed flag and defers the real WebView
 * teardown, and detaching swaps a MutableContextWrapper's base to the application context.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.syleza.qg.R
import kotlin.jvm.JvmOverloads

@SuppressLint("SetJavaScriptEnabled")
class CustomInAppWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : WebView(context, attrs, defStyleAttr) {

    companion object {
        private const val DELAY_DESTROY: Long = 3000
    }

    /**
     * Set to true by the page-finished callback and reset by each load call, so callers can tell
     * whether the current creative has finished loading.
     */
    var onPageFinished = false
        private set
    var inAppContent: InAppContent? = null
        private set
    /**
     * Guards destroy so repeated calls schedule the teardown at most once; nothing ever resets it.
     */
    private var destroyed = false

    /**
     * Replacing the wrapper's base context means a detached view no longer references the context
     * it was created with, such as an Activity; this happens only when the view was built with a
     * MutableContextWrapper.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MinevelLogger.Loggers.d("detached: %s, %s", context, this)
        (context as? MutableContextWrapper)?.baseContext = context.applicationContext
    }

    override fun destroy() {
        if (destroyed) {
            MinevelLogger.Loggers.d("destroy but already destroyed: %s", this)
        } else {
            MinevelLogger.Loggers.d("arrange destroy: %s", this)
            destroyed = true
            // The real destroy runs on the main thread after DELAY_DESTROY ms
            MinevelUtil.runOnMainThread {
                MinevelUtil.runOnMainThread(DELAY_DESTROY) {
                    // Failures in the deferred teardown are logged and swallowed, so they never
                    // reach the caller of destroy.
                    try {
                        MinevelLogger.Loggers.d("destroy: %s", this)
                        super.destroy()
                    } catch (t: Throwable) {
                        MinevelLogger.Loggers.d(t, "destroy failed: %s", this)
                    }
                }
            }
        }
    }

    fun load(inAppContent: InAppContent, onPageFinishedRunnable: Runnable) {
        MinevelLogger.Loggers.d("load: %s, %s", inAppContent, this)
        this.inAppContent = inAppContent
        // Cleared before the new page starts, so a flag left over from a previous creative is not
        // reported for this one.
        onPageFinished = false
        webChromeClient = WebChromeClient()
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                this@CustomInAppWebView.onPageFinished = true
                // Set a fixed viewport and forward clicks on aiq-* attributes to the aiqMobileSdk bridge
                loadUrl("javascript:var meta = document.createElement('meta');" +
                        "meta.setAttribute('name', 'viewport');" +
                        "meta.setAttribute('content', 'width=device-width, initial-scale=0.95, maximum-scale=0.95, user-scalable=no');" +
                        "document.getElementsByTagName('head')[0].appendChild(meta);")

                // Each click has its default action cancelled, and only the clicked element's own
                // aiq-* attributes are read, so attributes on a parent element are ignored; the
                // call works only if the page exposes an object named aiqMobileSdk.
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

                onPageFinishedRunnable.run()
            }
        }

        // The callback above fires only after this HTML finishes loading against the fixed base
        // URL.
        loadDataWithBaseURL("https://google.com", inAppContent.htmlCreative, "text/html", "UTF-8", "")
    }

    init {
        id = R.id.inapp_custom
        isLongClickable = true
        // Consuming every long press keeps the WebView's default long-press handling from
        // starting.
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
}
