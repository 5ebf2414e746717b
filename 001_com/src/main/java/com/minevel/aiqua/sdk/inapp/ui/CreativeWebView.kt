/*
 * Renders an in-app creative in a transparent WebView that has JavaScript and file access on and
 * zoom off. loadContent stores the campaign, clears the finished flag and loads a bundled HTML
 * template chosen by the push card size. When that page finishes, the client sets the flag and, if
 * a creative is held, passes its JSON as Base64 to the page's setUpCreative function. A setup
 * error thrown in the page goes back through an object the page reaches as Android, which the
 * caller must register. Console messages from the page go to the debug log.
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
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil

class CreativeWebView(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    private class ConsoleChromeClient : WebChromeClient() {
        override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
            MinevelLogger.d("[Console] %s: %d, %s", message, lineNumber, sourceID)
        }
    }
    /**
     * Set by the client when a load finishes and cleared by loadContent, so a caller reusing this
     * view can tell whether the template has loaded.
     */
    var onPageFinished = false
        private set
    var inAppContent: InAppContent? = null
        private set

    init {
        setBackgroundColor(Color.TRANSPARENT)
        clearCache(true)
        with(settings) {
            javaScriptEnabled = true
            allowFileAccess = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                onPageFinished = true
                // If no content or creative is held, the page stays loaded but no setup call is
                // sent.
                val inAppContent = inAppContent ?: return
                val fbCreative = inAppContent.fbCreative ?: return
                val json = fbCreative.toJsonObject().toString()
                // Base64 has no quotes or newlines, so the JSON cannot break the JavaScript string
                // literal it is placed into.
                val base64 = MinevelUtil.encodeToBase64(json)
                view?.loadUrl(("javascript:\n" +
                        "                        try {\n" +
                        "                            setUpCreative(\"$base64\", ${inAppContent.creativeCloseButton}, \"android\");\n" +
                        "                        } catch (e) {\n" +
                        "                            Android.onSetupCreativeFailed(e.name, e.message);\n" +
                        "                        }\n" +
                        "                    ").trimIndent())
            }
        }
        webChromeClient = ConsoleChromeClient()
    }

    /**
     * On detach, the wrapper's base is pointed back at the application context, so a cached view
     * stops holding the Activity it was shown in.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MinevelLogger.d("detached: %s", context)
        // restore base context when detached
        (context as? MutableContextWrapper)?.baseContext =  context.applicationContext
    }

    override fun destroy() {
        super.destroy()
        MinevelLogger.d("destroy")
    }

    fun loadContent(inAppContent: InAppContent) {
        // A campaign without a creative is ignored, and the previous content and flag stay as they
        // were.
        val creative = inAppContent.fbCreative ?: return
        MinevelLogger.d("load: %s", inAppContent)
        this.inAppContent = inAppContent
        onPageFinished = false
        val template = when (creative.fbPushCard?.size()) {
            "small" -> "layout_small"
            "large" -> "layout_large"
            "medium" -> "layout_medium"
            else -> "layout_medium"
        }
        loadUrl("file:///android_asset/$template.html")
    }

}
