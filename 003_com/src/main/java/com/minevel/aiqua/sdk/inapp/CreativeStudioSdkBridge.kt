/*
 * Lets page JavaScript in a WebView fetch recommendations from the native SDK. install registers
 * BridgeInterface under the name MinevelSdk, and inject runs a script that reads that object,
 * defines window.qg and window.minevel, and keeps a table of pending promises. A call such as
 * qg('getRecommendationByScenario', options, callback) creates a promise and sends its id with the
 * stringified options to the native method. The native side settles it later by evaluating
 * MinevelSdk.resolve or MinevelSdk.reject with the same id. The script then decodes the base64
 * items and appends tracking parameters to each URL before invoking the callback.
 */
package com.minevel.aiqua.sdk.inapp

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.syleza.sdk.CompletionHandler
import com.syleza.sdk.QG
import org.json.JSONObject
import java.lang.ref.WeakReference

internal object CreativeStudioSdkBridge {
    /**
     * Query parameter names that the injected script appends to each recommended item URL.
     */
    const val PARAMETER_RECOMMENDATION_ID = "MinevelSdkRecId"
    const val PARAMETER_SCENARIO_ID = "MinevelSdkScenarioId"
    const val PARAMETER_MODEL_ID = "MinevelSdkModelId"
    const val PARAMETER_PRODUCT_ID = "MinevelSdkProductId"

    private const val BRIDGE_NAME = "MinevelSdk"

    /**
     * Native object that JavaScript sees as MinevelSdk; every call carries a promiseId so the page
     * can match the later resolve or reject.
     */
    class BridgeInterface(webView: WebView) {
        /**
         * Held weakly so the bridge does not keep the WebView alive; once it is collected, calls
         * return without settling the page's promise.
         */
        private val webViewRef: WeakReference<WebView> = WeakReference(webView)

        /**
         * Called only from page JavaScript through the injected MinevelSdk object.
         */
        @Suppress("unused")
        @JavascriptInterface
        fun getRecommendationByScenario(promiseId: String, optionsStr: String?) {
            MinevelLogger.d("getRecommendationByScenario: %s, %s", promiseId, optionsStr)

            val webView = webViewRef.get() ?: return

            // Unparseable options are logged and treated like absent ones, so both cases reject
            // with 'No options'.
            val options = optionsStr?.let {
                try {
                    JSONObject(it)
                } catch (e: Throwable) {
                    MinevelLogger.d(e, "parse options failed")
                    null
                }
            }

            if (options == null) {
                evaluateJavascript(webView, "$BRIDGE_NAME.reject(${jsString(promiseId)}, 'No options')")
                return
            }

            try {
                QG.getInstance(webView.context).getRecommendationWithScenarioId(
                    options.optString("scenarioId"), options,
                    CompletionHandler { recommendation ->
                        val items = recommendation?.optJSONArray("items")
                        val recId = recommendation?.optString("recId")
                        val scenarioId = recommendation?.optString("scenarioId")
                        val modelId = recommendation?.optString("modelId")
                        MinevelLogger.d("recommendations: %s, %s, %s, %s", recId, scenarioId, modelId, recommendation)

                        // A null recommendation and one without an items array both reject the
                        // promise.
                        if (items == null) {
                            evaluateJavascript(webView, "$BRIDGE_NAME.reject(${jsString(promiseId)}, `Error getting recommendations`);")
                        } else {
                            // Base64 lets arbitrary JSON travel as a plain string; the script
                            // reverses it with atob and turns the bytes back into UTF-8 text
                            // through escape and decodeURIComponent.
                            val base64 = MinevelUtil.encodeToBase64(items.toString())
                            // The array order (items, recId, scenarioId, modelId) must match
                            // result[0] through result[3] in the script.
                            evaluateJavascript(webView, "$BRIDGE_NAME.resolve(${jsString(promiseId)}, [${jsString(base64)}, ${jsString(recId)}, ${jsString(scenarioId)}, ${jsString(modelId)}]);")
                        }
                    }
                )
            } catch (e: Throwable) {
                // Exceptions thrown synchronously by the SDK call reject the promise with the
                // exception message.
                MinevelLogger.d(e, "failed to get recommendation")
                evaluateJavascript(webView, "$BRIDGE_NAME.reject(${jsString(promiseId)}, ${jsString(e.message)})")
            }
        }
    }

    fun install(webView: WebView) {
        // MinevelSdk becomes visible to JavaScript only from the next page load, and the injected
        // script reads it at once, so this must run before the page loads and before inject.
        webView.addJavascriptInterface(BridgeInterface(webView), BRIDGE_NAME)
    }

    fun inject(webView: WebView) {
        // The script is guarded by window.qg, so injecting it again into the same page keeps the
        // first setup and its pending promises.
        evaluateJavascript(webView, BRIDGE_SCRIPT)
    }

    private fun evaluateJavascript(webView: WebView, script: String) {
        // JavascriptInterface methods run on a background thread, so script evaluation is posted
        // to the main thread, where WebView calls belong.
        MinevelUtil.runOnMainThread { webView.evaluateJavascript(script, null) }
    }

    /**
     * JSONObject.quote yields an escaped, double-quoted JavaScript string literal; a null value
     * becomes the quoted text null, so a missing recId shows up as null in item URLs.
     */
    private fun jsString(value: String?): String = JSONObject.quote(value.toString())

    /**
     * Each promise id joins performance.now() with a running counter, for example 1523.4-3.
     * takePromise deletes the entry, so a second resolve or reject for the same id does nothing.
     * When appending parameters, a URL that already has a query gets &, otherwise ?, so /p becomes
     * /p?MinevelSdkRecId=… followed by &-joined scenario, model and product ids.
     */
    private val BRIDGE_SCRIPT = """if (!window.qg) {
    var self = $BRIDGE_NAME;
    
    var minevelSdk = function() {
        if (!arguments || arguments.length == 0) {
            console.log('qg is called but invalid');
            return;
        }

        var method = arguments[0];
        console.log('qg is called:', method, arguments.length);
        if (method == 'getRecommendationByScenario') {
            if (arguments.length >= 3) {
                var options = JSON.stringify(arguments[1]);
                var callback = arguments[2];
                var {promiseId, promise} = self.newPromise()
                promise.then(result => {
                    var recItems = result[0];
                    var recId = result[1];
                    var scenarioId = result[2];
                    var modelId = result[3];

                    var items = JSON.parse(decodeURIComponent(escape(atob(recItems)))).map(item => {
                        if (item.url.indexOf('?') !== -1) {
                            item.url += '&';
                        } else {
                            item.url += '?';
                        }
                        item.url += '$PARAMETER_RECOMMENDATION_ID=' + encodeURI(recId);
                        item.url += '&$PARAMETER_SCENARIO_ID=' + encodeURI(scenarioId);
                        item.url += '&$PARAMETER_MODEL_ID=' + encodeURI(modelId);
                        item.url += '&$PARAMETER_PRODUCT_ID=' + encodeURI(item.productId);
                        return item;
                    });
                    callback(null, items);
                }).catch(error => {
                    callback(error, null);
                })

                self.getRecommendationByScenario(promiseId, options);
            }
        }
    }
    
    window.qg = minevelSdk;
    window.minevel = minevelSdk;

    self.promises = {};

    self.newPromise = function() {
        self.promiseCounter = (self.promiseCounter || 0) + 1;
        const promiseId = performance.now().toString() + '-' + self.promiseCounter;
        console.log('promise id:', promiseId);
        const promise = new Promise((resolve, reject) => {
            self.promises[promiseId] = {resolve: resolve, reject: reject};
        });
        return {promiseId: promiseId, promise: promise};
    }
    
    self.takePromise = function(promiseId) {
        const promise = self.promises[promiseId];
        delete self.promises[promiseId];
        return promise;
    }
    
    self.resolve = function(promiseId, result) {
        console.log('resolve:', promiseId, result)
        var promise = self.takePromise(promiseId);
        if (promise) {
            promise.resolve(result);
        }
    }

    self.reject = function(promiseId, error) {
        console.log('reject:', promiseId, error)
        var promise = self.takePromise(promiseId);
        if (promise) {
            promise.reject(error);
        }
    }
}""".trimIndent()
}
