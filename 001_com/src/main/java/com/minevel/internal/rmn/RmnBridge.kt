/*
 * Lets a page in a WebView request sponsored product and banner ads from Minevel.rmn and report ad
 * impressions, clicks and sales, through a JavaScript object named "rmnMobileSdk". Each ad request
 * carries a promise id from the page. A callback object made for that request answers on the main
 * thread by evaluating a resolve or reject function on window.rmnMobileSdk with the id and a
 * Base64 payload. The WebView and the application context are held only through weak references,
 * so results or reports for a WebView or context that is gone are dropped after a log line. On
 * construction the bridge registers a processor with the base class that rewrites "user_agent"
 * event parameters.
 */
package com.minevel.internal.rmn

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.internal.common.BaseWebViewBridge
import com.minevel.internal.common.BaseWebViewBridge.EventParametersProcessor
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.model.PostBannerAdsResponse
import com.minevel.sdk.rmn.model.PostProductAdsResponse
import com.minevel.sdk.rmn.model.Product
import com.minevel.sdk.rmn.model.Sale
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances are made only by install, each bound to the WebView it
 * was installed on.
 */
internal class RmnBridge private constructor(webView: WebView) : BaseWebViewBridge() {

    companion object Installer {
        /**
         * The old interface is removed first, so installing twice on one WebView replaces the
         * earlier bridge. Any throwable is logged and swallowed, so callers never see install
         * fail.
         */
        fun install(webView: WebView) {
            runCatching {
                webView.removeJavascriptInterface("rmnMobileSdk")
                webView.addJavascriptInterface(RmnBridge(webView), "rmnMobileSdk")
                MinevelLogger.d("install: %s", webView)
            }.onFailure {
                MinevelLogger.d(it, "install failed: %s", webView)
            }
        }
    }

    /**
     * Made once per getBanners call and tied to that call's promise id. Both outcomes are posted
     * to the main thread, where WebView calls such as evaluateJavascript must run.
     */
    private class BannerAdsCallback(
        private val bridge: RmnBridge,
        private val promiseId: String,
    ) : AsyncResult<PostBannerAdsResponse>() {

        override fun onSuccess(result: PostBannerAdsResponse?) {
            MinevelUtil.runOnMainThread {
                handleBannersSuccess(bridge, result, this@BannerAdsCallback, promiseId)
            }
        }

        override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) {
            MinevelUtil.runOnMainThread {
                handleBannersError(bridge, throwable, error, errorMessage, promiseId)
            }
        }

        private fun handleBannersSuccess(
            bridge: RmnBridge,
            result: PostBannerAdsResponse?,
            callback: BannerAdsCallback,
            promiseId: String
        ) {
            // When the WebView has been collected, nothing is sent and the page's promise is never
            // settled from this side.
            val webView = bridge.webViewOrNull ?: return
            MinevelLogger.d("get banners success: %s", result)

            // A null result is treated as a failure. It goes through onError, which posts to the
            // main thread again and rejects the promise with MinevelError.Unknown and "Unknown
            // error".
            if (result == null) {
                callback.onError(MinevelError.Unknown, null, null)
                return
            }

            // JSONObject.quote turns promiseId into a quoted, escaped JavaScript string literal
            // whatever characters it holds. The Base64 payload is placed between plain double
            // quotes with no further escaping.
            webView.evaluateJavascript(
                """
                            window.rmnMobileSdk.resolveGetBanners(
                                ${JSONObject.quote(promiseId)},
                                "${MinevelUtil.encodeToBase64(result.toJson().toString())}"
                            );
                        """.trimIndent(),
                null
            )
        }

        private fun handleBannersError(
            bridge: RmnBridge,
            throwable: Throwable?,
            error: MinevelError,
            errorMessage: String?,
            promiseId: String
        ) {
            val webView = bridge.webViewOrNull ?: return

            if (throwable == null) {
                MinevelLogger.d("get banners error: %s, %s", error, errorMessage)
            } else {
                MinevelLogger.d(throwable, "get banners error: %s, %s", error, errorMessage)
            }

            // When errorMessage is null, "Unknown error" is sent, also encoded as Base64.
            // The page always receives Base64 text.
            val errorMessageBase64 = MinevelUtil.encodeToBase64(errorMessage ?: "Unknown error")
            // errorCode is written unquoted, so the page gets it as a number, after the promise id
            // and before the Base64 message.
            webView.evaluateJavascript(
                """
                            window.rmnMobileSdk.rejectGetBanners(
                                ${JSONObject.quote(promiseId)},
                                ${error.errorCode},
                                "$errorMessageBase64"
                            );
                        """.trimIndent(),
                null
            )
        }
    }

    /**
     * Follows the same pattern as BannerAdsCallback for one recommendSponsoredProducts call,
     * answering through resolveRecommendSponsoredProducts or rejectRecommendSponsoredProducts.
     */
    private class RecommendProductAdsCallback(
        private val bridge: RmnBridge,
        private val promiseId: String,
    ) : AsyncResult<PostProductAdsResponse>() {
        override fun onSuccess(result: PostProductAdsResponse?) {
            MinevelUtil.runOnMainThread {
                handleRecommendSuccess(bridge, result, this@RecommendProductAdsCallback, promiseId)
            }
        }

        override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) {
            MinevelUtil.runOnMainThread {
                handleRecommendError(bridge, throwable, error, errorMessage, promiseId)
            }
        }

        private fun handleRecommendSuccess(
            bridge: RmnBridge,
            result: PostProductAdsResponse?,
            callback: RecommendProductAdsCallback,
            promiseId: String
        ) {
            val webView = bridge.webViewOrNull ?: return
            MinevelLogger.d("recommend sponsored products success: %s", result)

            // As with banners, a null result is routed through onError and so rejects with
            // MinevelError.Unknown on a second main-thread post.
            if (result == null) {
                callback.onError(MinevelError.Unknown, null, null)
                return
            }

            webView.evaluateJavascript(
                """
                            window.rmnMobileSdk.resolveRecommendSponsoredProducts(
                                ${JSONObject.quote(promiseId)},
                                "${MinevelUtil.encodeToBase64(result.toJson().toString())}"
                            );
                        """.trimIndent(),
                null
            )
        }

        private fun handleRecommendError(
            bridge: RmnBridge,
            throwable: Throwable?,
            error: MinevelError,
            errorMessage: String?,
            promiseId: String
        ) {
            val webView = bridge.webViewOrNull ?: return

            if (throwable == null) {
                MinevelLogger.d("recommend sponsored products error: %s, %s", error, errorMessage)
            } else {
                MinevelLogger.d(throwable, "recommend sponsored products error: %s, %s", error, errorMessage)
            }

            val errorMessageBase64 = MinevelUtil.encodeToBase64(errorMessage ?: "Unknown error")
            webView.evaluateJavascript(
                """
                            window.rmnMobileSdk.rejectRecommendSponsoredProducts(
                                ${JSONObject.quote(promiseId)},
                                ${error.errorCode},
                                "$errorMessageBase64"
                            );
                        """.trimIndent(),
                null
            )
        }
    }

    /**
     * Follows the same pattern for one searchSponsoredProducts call, answering through
     * resolveSearchSponsoredProducts or rejectSearchSponsoredProducts.
     */
    private class SearchProductAdsCallback(
        private val bridge: RmnBridge,
        private val promiseId: String,
    ) : AsyncResult<PostProductAdsResponse>() {
        override fun onSuccess(result: PostProductAdsResponse?) {
            MinevelUtil.runOnMainThread {
                handleSearchSuccess(bridge, result, this@SearchProductAdsCallback, promiseId)
            }
        }

        override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) {
            MinevelUtil.runOnMainThread {
                handleSearchError(bridge, throwable, error, errorMessage, promiseId)
            }
        }

        private fun handleSearchSuccess(
            bridge: RmnBridge,
            result: PostProductAdsResponse?,
            callback: SearchProductAdsCallback,
            promiseId: String
        ) {
            val webView = bridge.webViewOrNull ?: return
            MinevelLogger.d("search sponsored products success: %s", result)

            if (result == null) {
                callback.onError(MinevelError.Unknown, null, null)
                return
            }

            webView.evaluateJavascript(
                """
                            window.rmnMobileSdk.resolveSearchSponsoredProducts(
                                ${JSONObject.quote(promiseId)},
                                "${MinevelUtil.encodeToBase64(result.toJson().toString())}"
                            );
                        """.trimIndent(),
                null
            )
        }

        private fun handleSearchError(
            bridge: RmnBridge,
            throwable: Throwable?,
            error: MinevelError,
            errorMessage: String?,
            promiseId: String
        ) {
            val webView = bridge.webViewOrNull ?: return

            if (throwable == null) {
                MinevelLogger.d("search sponsored products error: %s, %s", error, errorMessage)
            } else {
                MinevelLogger.d(throwable, "search sponsored products error: %s, %s", error, errorMessage)
            }

            val errorMessageBase64 = MinevelUtil.encodeToBase64(errorMessage ?: "Unknown error")
            webView.evaluateJavascript(
                """
                            window.rmnMobileSdk.rejectSearchSponsoredProducts(
                                ${JSONObject.quote(promiseId)},
                                ${error.errorCode},
                                "$errorMessageBase64"
                            );
                        """.trimIndent(),
                null
            )
        }
    }

    // Overrides an existing "user_agent" parameter with the user agent known to the RMN module.
    private class UserAgentInjector : EventParametersProcessor {
        override fun process(parameters: JSONObject?): JSONObject? {
            // Parameters without a "user_agent" key are returned unchanged. So are all parameters
            // when Minevel.rmn is not an RmnSdk.
            if (parameters != null && parameters.has("user_agent")) {
                (Minevel.rmn as? RmnSdk)?.generateUserAgent()?.let { ua ->
                    parameters.put("user_agent", ua)
                }
            }
            // The JSONObject passed in is changed in place and returned, so the caller's object
            // holds the new user agent too. A null input comes back as null.
            return parameters
        }
    }

    /**
     * Logs each time the context has been collected. The log methods below then return without
     * reporting.
     */
    private val contextOrNull: Context?
        get() {
            val context = contextRef.get()
            if (context == null) {
                MinevelLogger.d("Context does not existed")
            }
            return context
        }

    /**
     * The application context is stored rather than the WebView's own context, and it is held
     * weakly.
     */
    private val contextRef = WeakReference(webView.context.applicationContext)

    private val webViewOrNull: WebView?
        get() {
            val webView = webViewRef.get()
            if (webView == null) {
                MinevelLogger.d("WebView does not existed")
            }
            return webView
        }

    /**
     * Held weakly so the bridge does not keep the WebView alive. Callbacks that finish after the
     * WebView is gone see null from webViewOrNull.
     */
    private val webViewRef = WeakReference(webView)

    private val userAgentInjector = UserAgentInjector()

    /**
     * Initializers and init blocks run in text order, so userAgentInjector is already set here.
     * Moving this block above its declaration would register null.
     */
    init {
        registerEventParametersProcessor(userAgentInjector)
    }

    /**
     * Decodes the Base64 text, parses it as a JSON array and builds one Product per element from
     * "id" and "category". The category is split on ">" and each part trimmed, so
     * {"id":"p1","category":"Food > Snacks"} gives Product("p1", ["Food", "Snacks"]). A missing
     * key gives "", so a missing category becomes a one-element list holding "".
     */
    private fun parseProducts(base64ProductsJsonArray: String): List<Product> {
        val products = mutableListOf<Product>()
        val productsJsonArrayString = MinevelUtil.decodeFromBase64(base64ProductsJsonArray)
        try {
            val productsJsonArray = JSONArray(productsJsonArrayString)
            for (idx in 0 until productsJsonArray.length()) {
                try {
                    // optJSONObject gives null for a non-object element. The next call then
                    // throws, and the inner catch logs the index and skips that element.
                    val productJsonObject = productsJsonArray.optJSONObject(idx)
                    val id = productJsonObject.optString("id")
                    val categories = productJsonObject.optString("category").split(">").map { it.trim() }
                    products.add(Product(productId = id, productCategories = categories))
                } catch (e: Throwable) {
                    MinevelLogger.d("convert to product failed: %d", idx)
                }
            }
        } catch (e: Throwable) {
            MinevelLogger.d("convert to products failed: %s", productsJsonArrayString)
        }
        return products
    }

    /**
     * Called from page JavaScript, off the main thread. The products are parsed here
     * synchronously. The callback keeps this bridge so its answer can reach the WebView later.
     */
    @JavascriptInterface
    fun searchSponsoredProducts(
        promiseId: String,
        keyword: String,
        placementId: Int,
        maxAmount: Int,
        base64ProductsJsonArray: String,
    ) {
        MinevelLogger.d(
            "search sponsored products: %s, %s, %d, %d, %s",
            promiseId, keyword, placementId, maxAmount, base64ProductsJsonArray
        )
        Minevel.rmn.searchProductAds(
            keyword,
            placementId,
            maxAmount,
            parseProducts(base64ProductsJsonArray),
            SearchProductAdsCallback(this, promiseId)
        )
    }

    /**
     * Mirrors searchSponsoredProducts but sends the category to getProductAds, and answers through
     * RecommendProductAdsCallback.
     */
    @JavascriptInterface
    fun recommendSponsoredProducts(
        promiseId: String,
        category: String,
        placementId: Int,
        maxAmount: Int,
        base64ProductsJsonArray: String,
    ) {
        MinevelLogger.d(
            "recommend sponsored products: %s, %s, %d, %d, %s",
            promiseId, category, placementId, maxAmount, base64ProductsJsonArray
        )
        Minevel.rmn.getProductAds(
            category,
            placementId,
            maxAmount,
            parseProducts(base64ProductsJsonArray),
            RecommendProductAdsCallback(this, promiseId)
        )
    }

    /**
     * Banner requests take no product list. Only placement and amount are forwarded, with a
     * BannerAdsCallback for the promise id.
     */
    @JavascriptInterface
    fun getBanners(
        promiseId: String,
        placementId: Int,
        maxAmount: Int
    ) {
        MinevelLogger.d("get banners: %s, %d, %d", promiseId, placementId, maxAmount)
        Minevel.rmn.getBannerAds(
            placementId,
            maxAmount,
            BannerAdsCallback(this, promiseId)
        )
    }

    /**
     * Nothing is reported when the context is gone or adId is null or empty. A null misc is sent
     * as "". The report goes out only when Minevel.rmn is an RmnSdk.
     */
    @JavascriptInterface
    fun logProductAdImpression(adId: String?, misc: String?) {
        val context = contextOrNull ?: return
        if (adId.isNullOrEmpty()) {
            MinevelLogger.d("log productAd impression but no data")
            return
        }
        MinevelLogger.d("log productAd impression: %s, %s", adId, misc)
        (Minevel.rmn as? RmnSdk)?.reporter()?.logProductAdImpression(
            context,
            adId,
            misc ?: ""
        )
    }

    /**
     * Follows the same guards and defaults as logProductAdImpression, but reports a click.
     */
    @JavascriptInterface
    fun logProductAdClick(adId: String?, misc: String?) {
        val context = contextOrNull ?: return
        if (adId.isNullOrEmpty()) {
            MinevelLogger.d("log productAd click but no data")
            return
        }
        MinevelLogger.d("log productAd click: %s, %s", adId, misc)
        (Minevel.rmn as? RmnSdk)?.reporter()?.logProductAdClick(
            context,
            adId,
            misc ?: ""
        )
    }

    /**
     * Unlike the product lists, salesJsonArray is plain JSON text, not Base64. orderId may be null
     * and is passed on as given.
     */
    @JavascriptInterface
    fun logProductAdSales(salesJsonArray: String?, orderId: String?) {
        val context = contextOrNull ?: return
        if (salesJsonArray.isNullOrEmpty()) {
            MinevelLogger.d("log productAd sales but no data")
            return
        }
        MinevelLogger.d("log productAd sales: %s, %s", orderId, salesJsonArray)

        val sales = mutableListOf<Sale>()
        // The try wraps the whole loop, so a throw from Sale.fromWebSdkJson at index 2 stops
        // parsing but keeps the sales from indexes 0 and 1. Elements that are not objects are
        // skipped.
        try {
            val array = JSONArray(salesJsonArray)
            for (i in 0 until array.length()) {
                val saleJson = array.optJSONObject(i) ?: continue
                sales.add(Sale.fromWebSdkJson(saleJson))
            }
        } catch (e: Throwable) {
            MinevelLogger.d(e, "parse sales array failed")
        }

        // When nothing could be parsed, no sales report is sent at all.
        if (sales.isNotEmpty()) {
            (Minevel.rmn as? RmnSdk)?.reporter()?.logProductAdSales(
                context,
                orderId,
                sales
            )
        }
    }
}
