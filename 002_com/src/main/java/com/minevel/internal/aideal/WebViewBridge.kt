/*
 * Connects a WebView's JavaScript to the SDK. Page script calls emit, conversion and page through
 * the object registered as AiDealMobileSDK; each parses its JSON argument and forwards it to the
 * BridgeListener. Replies go back to the page through an Ack, which runs __zc.socket.dispatch in
 * the WebView with the request id. attach must succeed before any reply can reach a page, and
 * detach clears the WebView so later replies are dropped.
 */
package com.minevel.internal.aideal

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.internal.aideal.model.SocketMessage
import com.minevel.internal.common.BaseWebBridge
import io.socket.client.Ack
import org.json.JSONObject

internal class WebViewBridge(listener: BridgeListener) : BaseWebBridge() {

    interface BridgeListener {
        fun onPage(webView: WebView?, data: String, ack: Ack?)
        fun onConversion(webView: WebView?, data: String)
        fun onEmit(webView: WebView?, event: String, data: Any?, ack: Ack?)
    }

    private var listener: BridgeListener = listener
    private var webView: WebView? = null

    /**
     * Only a parsed message with an id gets an Ack, so only such messages can receive a reply.
     * Unparseable input is logged inside SocketMessage.parse and then ignored.
     */
    @JavascriptInterface
    fun emit(argString: String?) {
        if (argString == null) {
            Loggers.w("Emit data is null")
            return
        }
        SocketMessage.parse(argString)?.also { message ->
            if (message.id != null) {
                listener.onEmit(webView, message.event, message.data, Ack { args ->
                    dispatchSocketEvent(message.id, args[0] as JSONObject?)
                })
            } else {
                listener.onEmit(webView, message.event, message.data, null)
            }
        }
    }

    @JavascriptInterface
    fun conversion(argString: String?) {
        if (argString == null) {
            Loggers.w("Conversion data is null")
            return
        }
        try {
            JSONObject(argString).also { json ->
                val data = json.optString("data")
                // optString yields an empty string for a missing key, so a missing "data" field is
                // ignored without calling the listener.
                if (data.isNotEmpty()) {
                    listener.onConversion(webView, data)
                }
            }
        } catch (e: Exception) {
            Loggers.w(e, "handle conversion failed")
        }
    }

    @JavascriptInterface
    fun page(argString: String?) {
        if (argString == null) {
            Loggers.w("Page data is null")
            return
        }
        try {
            JSONObject(argString).also { json ->
                val id = json.optString("id")
                if (id.isNullOrEmpty()) {
                    Loggers.w("Page data id is null or empty")
                    return
                }
                val data = json.optString("data")
                if (data.isNullOrEmpty()) {
                    Loggers.w("Page init data is null")
                    return
                }
                listener.onPage(webView, data, Ack { args ->
                    dispatchSocketEvent(json.optString("id"), args[0] as JSONObject?)
                })
            }
        } catch (e: Exception) {
            Loggers.w(e, "handle page failed")
        }
    }

    private fun dispatchSocketEvent(id: String?, res: JSONObject?) {
        // A null response has no escaped text, and the template then writes the word null as the
        // second argument.
        val escapedJson = res?.toString()?.let { MinevelUtil.escapeForJavascript(it) }
        evaluateScript("__zc.socket.dispatch('$id', '${escapedJson}')")
    }

    /**
     * The script is Base64-encoded and decoded with atob in the page, so quotes in the JSON cannot
     * break the javascript: URL. Posting moves the call onto the view's thread, because
     * JavascriptInterface methods run on a background thread. The WebView is read again inside the
     * post, so nothing runs after detach has cleared it.
     */
    private fun evaluateScript(script: String) {
        webView?.post {
            webView?.loadUrl("javascript: eval(atob('${MinevelUtil.encodeToBase64(script)}'))")
        }
    }

    fun attach(webView: WebView) {
        // If DOM storage or JavaScript is off, the method only logs a warning, and any WebView
        // that was attached before stays attached.
        when {
            !webView.settings.domStorageEnabled -> {
                Loggers.w("DOM storage is not enabled for the WebView")
            }
            !webView.settings.javaScriptEnabled -> {
                Loggers.w("JavaScript is not enabled for the WebView")
            }
            else -> {
                Loggers.d("bind WebView bridge: %s", webView)
                // The old registration under the same name is removed first, so the page sees only
                // this bridge.
                webView.removeJavascriptInterface(WEB_INTERFACE_NAME)
                webView.addJavascriptInterface(this, WEB_INTERFACE_NAME)
                this.webView = webView
            }
        }
    }

    fun detach() {
        webView?.let {
            Loggers.d("unbind WebView: %s", it)
            it.removeJavascriptInterface(WEB_INTERFACE_NAME)
        }
        webView = null
    }

    companion object {
        private const val WEB_INTERFACE_NAME = "AiDealMobileSDK"
    }

}
