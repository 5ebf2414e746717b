package com.minevel.internal.aideal

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.internal.aideal.model.EmitArgFromWebView
import com.minevel.internal.common.BaseWebViewBridge
import io.socket.client.Ack
import org.json.JSONObject

/**
 * Receives calls from page JavaScript under JAVASCRIPT_INTERFACE_NAME and replies by evaluating
 * script in the bound WebView.
 */
internal class WebViewBridge(
    private var listener: Listener,
) : BaseWebViewBridge() {

    companion object {
        const val JAVASCRIPT_INTERFACE_NAME = "AiDealMobileSDK"
    }

    /**
     * Listener for handling events from the WebView.
     */
    interface Listener {
        /**
         * Called when an event is received from the WebView.
         * @param webView The WebView instance.
         * @param event The event name.
         * @param arg The argument associated with the event.
         * @param ack Callback to acknowledge the event.
         */
        fun onEmit(webView: WebView?, event: String, arg: Any?, ack: Ack?)

        /**
         * Called when page data is received from the WebView.
         * @param webView The WebView instance.
         * @param initDataString The initial data string of the page.
         * @param ack Callback to acknowledge the page data.
         */
        fun onPage(webView: WebView?, initDataString: String, ack: Ack?)

        /**
         * Called when a conversion is received from the WebView.
         * @param webView The WebView instance.
         * @param attr The conversion data string.
         */
        fun onConversion(webView: WebView?, attr: String)
    }

    private var webView: WebView? = null

    /**
     * Handles an event from the WebView.
     * @param argString The argument data string from the WebView.
     */
    @JavascriptInterface
    fun emit(argString: String?) {
        if (argString == null) {
            MinevelLogger.w("Emit data is null")
            return
        }

        val arg = EmitArgFromWebView.fromString(argString) ?: return

        // An id means the page waits for a reply: the ack sends the first ack argument back under
        // that id. Without an id, no ack is passed.
        arg.id?.let { id ->
            listener.onEmit(webView, arg.event, arg.data) { args ->
                sendEmit(id, args[0] as JSONObject?)
            }
        } ?: listener.onEmit(webView, arg.event, arg.data, null)
    }

    /**
     * Handles conversion data from the WebView.
     * @param argString The conversion argument string.
     */
    @JavascriptInterface
    fun conversion(argString: String?) {
        if (argString == null) {
            MinevelLogger.w("Conversion data is null")
            return
        }
        // Malformed JSON and listener exceptions are logged here instead of escaping the
        // JavaScript bridge call.
        try {
            val arg = JSONObject(argString)
            val data = arg.optString("data")
            // optString returns "" for a missing key, so absent or empty data reports no
            // conversion.
            if (data.isNotEmpty()) {
                listener.onConversion(webView, data)
            }
        } catch (e: Exception) {
            MinevelLogger.w(e, "handle conversion failed")
        }
    }

    /**
     * Handles page data from the WebView.
     * @param argString The page argument string.
     */
    @JavascriptInterface
    fun page(argString: String?) {
        if (argString == null) {
            MinevelLogger.w("Page data is null")
            return
        }
        try {
            val arg = JSONObject(argString)
            // optString yields "" when the key is absent, so this check also covers a missing id.
            val id = arg.optString("id")
            if (id.isEmpty()) {
                MinevelLogger.w("Page data id is null or empty")
                return
            }
            val data = arg.optString("data")
            if (data.isEmpty()) {
                MinevelLogger.w("Page init data is null")
                return
            }
            listener.onPage(webView, data) { args ->
                sendEmit(arg.optString("id"), args[0] as JSONObject?)
            }
        } catch (e: Exception) {
            MinevelLogger.w(e, "handle page failed")
        }
    }

    /**
     * Binds the WebView to this bridge.
     * @param webView The WebView instance to bind.
     */
    fun bind(webView: WebView) {
        // All three settings must be on. If any is off, nothing is attached, and an earlier bound
        // webView stays as it was.
        if (!webView.settings.domStorageEnabled) {
            MinevelLogger.w("DOM storage is not enabled for the WebView")
            return
        }
        if (!webView.settings.javaScriptEnabled) {
            MinevelLogger.w("JavaScript is not enabled for the WebView")
            return
        }
        if (!webView.settings.databaseEnabled) {
            MinevelLogger.w("Database storage is not enabled for the WebView")
            return
        }
        MinevelLogger.d("bind WebView bridge: %s", webView)
        // Removing before adding keeps a single registration under the name when bind is called
        // again.
        webView.removeJavascriptInterface(JAVASCRIPT_INTERFACE_NAME)
        webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME)
        this.webView = webView
    }

    /**
     * Unbinds the WebView from this bridge.
     */
    fun unbind() {
        webView?.let { webView ->
            MinevelLogger.d("unbind WebView: %s", webView)
            webView.removeJavascriptInterface(JAVASCRIPT_INTERFACE_NAME)
        }
        webView = null
    }

    private fun sendEmit(id: String) {
        sendEmit(id, null)
    }

    private fun sendEmit(id: String, res: JSONObject?) {
        val escapedRes = res?.toString()
            ?.let { MinevelUtil.escapeForJavascript(it) }

        // With no result, escapedRes is null, and the template writes the text null inside the
        // quotes.
        injectScript("__zc.socket.dispatch('$id', '$escapedRes')")
    }

    private fun injectScript(script: String) {
        // JavascriptInterface methods are not called on the UI thread, so loadUrl is posted to the
        // WebView. Base64 with atob keeps quotes in the script from breaking the javascript: URL.
        webView?.post {
            webView?.loadUrl("javascript: eval(atob('${MinevelUtil.encodeToBase64(script)}'))")
        }
    }
}
