/*
 * A WebView that shows one in-app creative. load() picks one of three bundled HTML pages by the
 * creative's card size and loads it from the app assets. When that page finishes, the view client
 * turns the creative into JSON, Base64-encodes it and hands it to the page's setUpCreative
 * function through a javascript: URL. The onPageFinished flag is cleared by each load() and set by
 * the client, so callers can tell whether the current page is ready. On detach, a
 * MutableContextWrapper context is re-pointed at the application context.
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
import com.syleza.qg.BuildConfig

@SuppressLint("SetJavaScriptEnabled")
internal class InAppWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {
    /**
     * False from each load() until the view client reports the page finished; only this class can
     * write it.
     */
    var onPageFinished: Boolean = false
        private set
    var inAppContent: InAppContent? = null
        private set

    init {
        if (BuildConfig.DEBUG) {
            // support webview debugging for debug builds
                setWebContentsDebuggingEnabled(true)
        }
        setBackgroundColor(Color.TRANSPARENT)
        // Passing true also clears cached disk files, not just memory.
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
                // when page is loaded setup creative
                inAppContent?.apply {
                    fbCreative?.apply {
                        // Base64 output has no quotes or line breaks, so the JSON can sit inside
                        // the double-quoted JavaScript string without escaping.
                        val base64EncodedCreative = MinevelUtil.encodeToBase64(toJsonObject().toString())
                        // If setUpCreative throws, the script calls Android.onSetupCreativeFailed
                        // with the error's name and message.
                        view?.loadUrl("""javascript:
                        try {
                            setUpCreative("$base64EncodedCreative", ${creativeCloseButton}, "android");
                        } catch (e) {
                            Android.onSetupCreativeFailed(e.name, e.message);
                        }
                    """.trimIndent())
                    }
                }
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
                MinevelLogger.d("[Console] %s: %d, %s", message, lineNumber, sourceID)
            }
        }
    }

    /**
     * After detaching, if the context is a MutableContextWrapper its base is replaced with the
     * application context, so the view stops pointing at the context it was shown in.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MinevelLogger.d("detached: %s", context)
        (context as? MutableContextWrapper)?.baseContext = context.applicationContext
    }

    override fun destroy() {
        super.destroy()
        MinevelLogger.d("destroy")
    }

    fun load(inAppContent: InAppContent) {
        // Content without a creative is ignored: no state changes and nothing loads.
        val creative = inAppContent.fbCreative ?: return
        MinevelLogger.d("load: %s", inAppContent)
        // Set before loadUrl because the page-finished callback reads this field to build the
        // creative script.
        this.inAppContent = inAppContent
        onPageFinished = false
        val page = when (creative.fbPushCard?.size) {
            "small" -> "layout_small"
            "medium" -> "layout_medium"
            "large" -> "layout_large"
            else -> "layout_medium"
        }
        loadUrl("file:///android_asset/$page.html")
    }
}
