/*
 * Receives calls from page script in a WebView through emit, conversion and page, and forwards the
 * parsed data to a Listener. Replies go back to the page through dispatch, which builds a script
 * call and runs it on the bound WebView. Android calls JavascriptInterface methods on a background
 * thread, so evaluateScript posts the work to the WebView's own thread. bindWebView has to succeed
 * before any reply can reach the page; until then, or after unbindWebView, the WebView is null and
 * replies are dropped.
 */
package com.minevel.internal.aideal

import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil

import com.minevel.internal.aideal.model.EventMessage
import com.minevel.internal.common.EventParameterBridge

import io.socket.client.Ack

import org.json.JSONObject

internal class AiDealWebBridge(private val listener: Listener) : EventParameterBridge() {
    companion object {
        private const val JS_INTERFACE_NAME = "AiDealMobileSDK"
    }
    private var webView: WebView? = null

    @JavascriptInterface
    fun emit(argString: String?) {
        if (argString == null) {
            MinevelLogger.w("Emit data is null")
            return
        }
        // A message that EventMessage.parse rejects is dropped with no log of its own. Only
        // messages that carry an id get an ack, and that ack sends its result back to the page
        // under the same id.
        val message = EventMessage.parse(argString) ?: return
        if (message.id != null) {
            listener.onEmit(webView, message.event, message.arg) {
                // The first ack argument is cast to a JSONObject, so the listener has to answer
                // with a JSONObject or null.
                dispatch(message.id, it[0] as JSONObject?)
            }
        } else {
            listener.onEmit(webView, message.event, message.arg, null)
        }
    }

    @JavascriptInterface
    fun conversion(argString: String?) {
        if (argString == null) {
            MinevelLogger.w("Conversion data is null")
            return
        }
        try {
            val conversionJSON = JSONObject(argString)
            // A missing or empty "data" field drops the conversion without any log.
            if (!conversionJSON.optString("data").isNullOrEmpty()) {
                listener.onConversion(webView, conversionJSON.optString("data"))
            }
        } catch (t: Exception) {
            MinevelLogger.w(t, "handle conversion failed")
        }
    }

    @JavascriptInterface
    fun page(argString: String?) {
        if (argString == null) {
            MinevelLogger.w("Page data is null")
            return
        }
        try {
            val pageJSON = JSONObject(argString)
            // Both id and data must be non-empty. The id is reused to route the listener's ack
            // result back to the page.
            if (pageJSON.optString("id").isNullOrEmpty()) {
                MinevelLogger.w("Page data id is null or empty")
                return
            }
            if (pageJSON.optString("data").isNullOrEmpty()) {
                MinevelLogger.w("Page init data is null")
                return
            }
            listener.onPage(webView, pageJSON.optString("data")) {
                dispatch(pageJSON.optString("id"), it[0] as JSONObject?)
            }
        } catch (t: Exception) {
            MinevelLogger.w(t, "handle page failed")
        }
    }

    private fun dispatch(id: String, res: JSONObject?) {
        // A null result is put into the script template as the text null inside the quotes.
        // Otherwise the JSON text is escaped so it fits within single quotes.
        evaluateScript("__zc.socket.dispatch('$id', '${res?.let { MinevelUtil.escapeForJavascript(it.toString()) }}')")
    }

    private fun evaluateScript(script: String) {
        webView?.post {
            // The script is sent Base64-encoded and decoded by atob in the page, so quotes or
            // newlines in it cannot break the javascript: URL.
            webView?.loadUrl("javascript: eval(atob('${MinevelUtil.encodeToBase64(script)}'))")
        }
    }

    fun bindWebView(webView: WebView) {
        // The checks run in order and only the first disabled setting is logged. The bridge is
        // bound only when DOM storage, JavaScript and the database are all enabled.
        when {
            !webView.settings.domStorageEnabled -> {
                MinevelLogger.w("DOM storage is not enabled for the WebView")
            }
            !webView.settings.javaScriptEnabled -> {
                MinevelLogger.w("JavaScript is not enabled for the WebView")
            }
            !webView.settings.databaseEnabled -> {
                MinevelLogger.w("Database storage is not enabled for the WebView")
            }
            else -> {
                MinevelLogger.d("bind WebView bridge: %s", webView)
                webView.apply {
                    removeJavascriptInterface(JS_INTERFACE_NAME)
                    addJavascriptInterface(this@AiDealWebBridge, JS_INTERFACE_NAME)
                    // Only the most recently bound WebView is kept, and all later replies go to
                    // it.
                    this@AiDealWebBridge.webView = this
                }
            }
        }
    }

    fun unbindWebView() {
        webView?.let {
            MinevelLogger.d("unbind WebView: %s", it)
            it.removeJavascriptInterface(JS_INTERFACE_NAME)
        }
        // The field is cleared even when it was already null, so any replies after this are
        // silently skipped.
        webView = null
    }

    /**
     * For emit the ack is null when the message has no id. For page the ack is always given.
     */
    internal interface Listener {
        fun onPage(webView: WebView?, initDataString: String, ack: Ack)
        fun onConversion(webView: WebView?, attr: String)
        fun onEmit(webView: WebView?, event: String, arg: Any?, ack: Ack?)
    }
}
