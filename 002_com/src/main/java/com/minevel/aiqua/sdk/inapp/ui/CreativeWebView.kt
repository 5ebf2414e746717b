/*
 * Shows an in-app creative in a WebView. loadContent stores the content and loads a bundled HTML
 * layout chosen by the creative's push-card size. When the page finishes, the client serialises
 * the stored creative and hands it to the page's setUpCreative script. inAppContent and
 * onPageFinished carry state between those two steps, and loadContent sets both before the load
 * starts.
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
import com.minevel.common.MinevelLogger.Loggers.d
import com.minevel.common.MinevelUtil

@SuppressLint("SetJavaScriptEnabled")
class CreativeWebView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : WebView(context, attrs, defStyleAttr) {

    var inAppContent: InAppContent? = null
        private set
    var onPageFinished: Boolean = false
        private set

    private class ConsoleLogChromeClient : WebChromeClient() {
        override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
            d("[Console] %s: %d, %s", message, lineNumber, sourceID)
        }
    }

    init {
        this.setBackgroundColor(Color.TRANSPARENT)
        this.clearCache(true)
        this.settings.also {
            it.javaScriptEnabled = true
            it.allowFileAccess = true
            it.setSupportZoom(false)
            it.builtInZoomControls = false
            it.displayZoomControls = false
        }
        this.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                this@CreativeWebView.onPageFinished = true
                // With no stored content or creative, only the flag is set and the page stays as
                // loaded.
                val inAppContent = this@CreativeWebView.inAppContent ?: return
                val creative = inAppContent.fbCreative ?: return
                val creativeJson = creative.toJsonObject().toString()
                // Base64 keeps quotes and line breaks in the JSON from breaking the string literal
                // in the injected script. The catch block reports the script error's name and
                // message through Android.onSetupCreativeFailed.
                val creativeJsonBase64 = MinevelUtil.encodeToBase64(creativeJson)
                view?.loadUrl(
                    """javascript:
                        try {
                            setUpCreative("$creativeJsonBase64", ${inAppContent.creativeCloseButton}, "android");
                        } catch (e) {
                            Android.onSetupCreativeFailed(e.name, e.message);
                        }
                    """.trimIndent()
                )
            }
        }
        this.webChromeClient = ConsoleLogChromeClient()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        d("detached: %s", this.context)
        (this.context as? MutableContextWrapper ?: return)
            .apply {
                baseContext = context.applicationContext
            }
    }

    override fun destroy() {
        super.destroy()
        d("destroy")
    }

    fun loadContent(inAppContent: InAppContent) {
        // Content without a creative is ignored, keeping any earlier content and flag.
        if (inAppContent.fbCreative == null) return
        d("load: %s", inAppContent)
        this.inAppContent = inAppContent
        // Reset so the flag reflects this load and not an earlier page.
        this.onPageFinished = false
        // "small" and "large" map to their own layouts; any other size, including a missing push
        // card, uses layout_medium.
        val htmlFileName = when (inAppContent.fbCreative?.fbPushCard?.size) {
            "small" -> "layout_small"
            "large" -> "layout_large"
            else -> "layout_medium"
        }
        this.loadUrl("file:///android_asset/$htmlFileName.html")
    }

}
