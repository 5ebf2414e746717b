/*
 * Lets page JavaScript in a WebView request recommendations from the native QG instance.
 * registerBridge exposes RecommendationBridge as MinevelSdk, and injectScript installs window.qg
 * and window.minevel. Those create a promise, call getRecommendationByScenario with its id and
 * wait. The native side replies asynchronously by posting MinevelSdk.resolve or MinevelSdk.reject
 * scripts on the main thread, which settle the matching promise. Registration has to precede the
 * page load, and injection has to run in a page where MinevelSdk already exists.
 */
package com.minevel.aiqua.sdk.inapp

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.syleza.sdk.CompletionHandler
import com.syleza.sdk.QG
import org.json.JSONObject
import java.lang.ref.WeakReference

object WebViewBridge {
    /**
     * The !window.qg guard keeps re-injection from replacing the functions and losing pending
     * promises. MinevelSdk must already be registered under that name. Calls other than
     * getRecommendationByScenario with at least 3 arguments are ignored. Items arrive as base64 of
     * UTF-8 JSON; atob, escape and decodeURIComponent restore the Unicode text. Each item URL gets
     * the ids appended after ? or &. The callback receives (error, items). Promises are keyed by
     * the performance.now() id plus a counter, and takePromise removes the entry, so each id
     * settles at most once and unknown ids are ignored.
     */
    private val script = """
        if (!window.qg) {
            var self = MinevelSdk;
            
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
                                item.url += 'MinevelSdkRecId=' + encodeURI(recId);
                                item.url += '&MinevelSdkScenarioId=' + encodeURI(scenarioId);
                                item.url += '&MinevelSdkModelId=' + encodeURI(modelId);
                                item.url += '&MinevelSdkProductId=' + encodeURI(item.productId);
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
        }
    """.trimIndent()

    private fun WebView.postScript(script: String) {
        MinevelUtil.runOnMainThread {
            this.evaluateJavascript(script, null)
        }
    }

    fun registerBridge(webView: WebView) {
        // The name must match MinevelSdk in the script. The object becomes visible to pages loaded
        // after registration.
        webView.addJavascriptInterface(RecommendationBridge(webView), "MinevelSdk")
    }

    /**
     * Page state resets on navigation, so window.qg exists only in the page loaded when this runs.
     */
    fun injectScript(webView: WebView) {
        webView.postScript(script)
    }

    /**
     * Holds the WebView only weakly. Once the WebView is collected, new calls return without
     * replying, and the page's promise stays pending.
     */
    class RecommendationBridge(webView: WebView) {
        private val viewRef = WeakReference(webView)

        @JavascriptInterface
        fun getRecommendationByScenario(promiseId: String, options: String?) {
            Loggers.d("getRecommendationByScenario: %s, %s", promiseId, options)

            val webView = viewRef.get() ?: return
            // Null options and text that is not a JSON object both end in the same 'No options'
            // rejection.
            val jsonOptions = options?.let {
                try {
                    JSONObject(it)
                } catch (e: Throwable) {
                    Loggers.d(e, "parse options failed")
                    null
                }
            }

            if (jsonOptions == null) {
                // Ids from newPromise hold only digits, a dot and a hyphen, for example 1234.5-1,
                // so they fit inside the quotes unescaped.
                webView.postScript("MinevelSdk.reject('$promiseId', 'No options')")
                return
            }

            val handler = CompletionHandler { recommendation ->
                handleRecommendations(webView, promiseId, recommendation)
            }

            try {
                val instance = QG.getInstance(webView.context)
                // optString gives an empty string when scenarioId is absent, and the request still
                // goes out with it. The whole options object is passed along as well.
                val scenarioId = jsonOptions.optString("scenarioId")
                instance.getRecommendationWithScenarioId(scenarioId, jsonOptions, handler)
            } catch (e: Throwable) {
                Loggers.d(e, "failed to get recommendation")
                // JSONObject.quote yields a double-quoted literal the script can parse. A null
                // message becomes the text "null".
                webView.postScript("MinevelSdk.reject('$promiseId', ${JSONObject.quote(e.message.toString())})")
            }
        }

        private fun handleRecommendations(webView: WebView, promiseId: String, recommendation: JSONObject?) {
            // A null recommendation, or an items value that is missing or not an array, leads to
            // rejection. The other fields can be null; toString then makes the string "null",
            // which the script appends to URLs as, for example, MinevelSdkRecId=null.
            val recItems = recommendation?.optJSONArray("items")
            val recId = recommendation?.optString("recId")
            val scenarioId = recommendation?.optString("scenarioId")
            val modelId = recommendation?.optString("modelId")
            Loggers.d("recommendations: %s, %s, %s, %s", recId, scenarioId, modelId, recommendation)

            if (recItems == null) {
                webView.postScript("MinevelSdk.reject(`$promiseId`, `Error getting recommendations`);")
            } else {
                val recItemsStr = recItems.toString()
                // The array is built in the order the script's then handler reads it: items,
                // recId, scenarioId, modelId.
                val encoded = MinevelUtil.encodeToBase64(recItemsStr)

                // server values are quoted as JS string literals
                val script = "MinevelSdk.resolve(" +
                    "\"${promiseId}\", " +
                    "[\"${encoded}\", ${JSONObject.quote(recId.toString())}, " +
                    "${JSONObject.quote(scenarioId.toString())}, ${JSONObject.quote(modelId.toString())}]" +
                ");"
                webView.postScript(script)
            }
        }
    }
}
