/*
 * Implements Rmn on top of a REST requester and an event tracker that share one client. Ad
 * requests go through RmnRestApi, with the caller's AsyncResult wrapped in a per-kind callback
 * that reports impressions and logs an analytics event when results arrive. The log methods send
 * events through Minevel.logEvent, and the click, wishlist, cart and sales ones may also report to
 * the tracker. Every event payload carries a user_agent string from generateUserAgent. The
 * Application is held weakly, so calls that need a context do nothing once it is gone.
 */
package com.minevel.internal.rmn

import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.minevel.aiqua.sdk.SessionTracker
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger
import com.minevel.internal.MinevelSdk
import com.minevel.internal.common.CommonApi
import com.minevel.sdk.Minevel
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.Rmn
import com.minevel.sdk.rmn.model.PostBannerAdsResponse
import com.minevel.sdk.rmn.model.PostProductAdsResponse
import com.minevel.sdk.rmn.model.Product
import com.minevel.sdk.rmn.model.ProductAd
import com.minevel.sdk.rmn.model.Sale
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class RmnSdk(application: Application, val marketPlaceId: Int) : Rmn {

    /**
     * Passes flush and Minevel ID renewal to the tracker: flush sends stored events, renewal
     * clears them and the RMN preferences. Both are skipped when the Application has been
     * collected.
     */
    val common = object : CommonApi() {
        override fun onFlush() {
            val context = context()
            if (context != null) {
                reporter.flush(context)
            }
        }

        override fun onRenewMinevelId() {
            val context = context()
            if (context != null) {
                reporter.clear(context)
                RmnPreferences().clear(context)
            }
        }
    }

    /**
     * Held weakly so this object does not keep the Application alive; context() and
     * generateUserAgent read it on every call.
     */
    private val applicationRef = WeakReference(application)

    private val requester = RmnRestApi()

    // The tracker shares the same ads client as the requests below
    private val reporter = RmnEventHandler(application, requester)

    /**
     * Lets the ad callbacks reach the private tracker to log impressions.
     */
    fun reporter(): RmnEventHandler {
        return reporter
    }

    fun marketPlaceId(): Int {
        return marketPlaceId
    }

    /**
     * Only the tracker is torn down; the requester and the weak reference are left untouched.
     */
    fun destroy() {
        reporter.destroy()
    }

    /**
     * Keyword-based product ads; the caller's asyncResult is wrapped in SearchAdsCallback, which
     * adds impression tracking.
     */
    override fun searchProductAds(
        keyword: String,
        placementId: Int,
        maxAmount: Int,
        products: List<Product>,
        asyncResult: AsyncResult<PostProductAdsResponse>,
    ) {
        val context = context()
        // Without a context the call returns before any request, so nothing here invokes the
        // caller's asyncResult; context() has already reported the missing initialization.
        if (context == null) return

        requester.searchProducts(
            context = context,
            search = keyword,
            placementId = placementId,
            maxAmount = maxAmount,
            products = products,
            asyncResult = SearchAdsCallback(
                asyncResult = asyncResult,
                client = this,
                placementId = placementId,
                context = context,
            ),
        )
    }

    /**
     * Same flow as searchProductAds, keyed by category and wrapped in ProductAdsCallback.
     */
    override fun getProductAds(
        category: String,
        placementId: Int,
        maxAmount: Int,
        products: List<Product>,
        asyncResult: AsyncResult<PostProductAdsResponse>,
    ) {
        val context = context()
        if (context == null) return

        requester.getProducts(
            context = context,
            category = category,
            placementId = placementId,
            maxAmount = maxAmount,
            products = products,
            asyncResult = ProductAdsCallback(
                asyncResult = asyncResult,
                client = this,
                placementId = placementId,
                context = context,
            ),
        )
    }

    /**
     * Banner requests carry no product list or search term; responses go through
     * BannerAdsCallback.
     */
    override fun getBannerAds(
        placementId: Int,
        maxAmount: Int,
        asyncResult: AsyncResult<PostBannerAdsResponse>,
    ) {
        val context = context()
        if (context == null) return

        requester.getBanners(
            context = context,
            placementId = placementId,
            maxAmount = maxAmount,
            asyncResult = BannerAdsCallback(
                asyncResult = asyncResult,
                client = this,
                placementId = placementId,
                context = context,
            ),
        )
    }

    /**
     * Needs no context and skips the tracker, logging only sponsored_ads_viewed. Each array is
     * built in list order, so index i in every array refers to the same ad; for example, two ads
     * give four arrays of two entries each.
     */
    override fun logProductAdsImpression(
        productAds: List<ProductAd>,
        placementId: Int,
        requestId: String,
    ) {
        Minevel.logEvent("sponsored_ads_viewed",
            buildRequestInfo(requestId, placementId)
                .put("product_ids", JSONArray(productAds.map { it.productId }))
                .put("ad_ids", JSONArray(productAds.map { it.adId }))
                .put("advertiser_ids", JSONArray(productAds.map { it.advertiserId }))
                .put("positions", JSONArray(productAds.map { it.position }))
        )
    }

    override fun logProductAdClicked(
        productAd: ProductAd,
        placementId: Int,
        requestId: String,
    ) {
        val context = context()
        // Without a context neither the tracker call nor the analytics event happens.
        if (context == null) return

        // The tracker is told only when the ad has an ID; the sponsored_ad_clicked event below is
        // logged either way.
        if (productAd.adId != null) {
            reporter.logProductAdClick(
                context = context,
                adId = productAd.adId!!,
                misc = productAd.misc,
            )
        }

        Minevel.logEvent("sponsored_ad_clicked",
            buildRequestInfo(requestId, placementId)
            .apply {
                addProductAdInfo(productAd)
            }
        )
    }

    override fun logProductAdAddedToWishlist(
        productAd: ProductAd,
        placementId: Int,
        requestId: String,
    ) {
        val context = context()
        if (context == null) return

        // Reported to the tracker through the same click call that logProductAdClicked uses, again
        // only when the ad has an ID.
        if (productAd.adId != null) {
            reporter.logProductAdClick(
                context = context,
                adId = productAd.adId!!,
                misc = productAd.misc,
            )
        }

        Minevel.logEvent("sponsored_ad_added_to_wishlist",
            buildRequestInfo(requestId, placementId)
            .apply {
                addProductAdInfo(productAd)
            })
    }

    override fun logProductAdAddedToCart(
        productAd: ProductAd,
        placementId: Int,
        requestId: String
    ) {
        val context = context()
        if (context == null) return
        // Same tracker report as the click and wishlist paths, before the cart event is logged.
        if (productAd.adId != null) {
            reporter.logProductAdClick(context, productAd.adId!!, productAd.misc)
        }
        Minevel.logEvent("sponsored_ad_added_to_cart",
            buildRequestInfo(requestId, placementId)
                .apply {
                    addProductAdInfo(productAd)
                }
        )
    }

    override fun logProductSales(
        orderId: String,
        orderCurrency: String,
        orderPrice: Float,
        sales: List<Sale>,
    ) {
        val context = context()
        if (context == null) return
        // An empty sale list returns before both the tracker and the analytics event, so no
        // checkout_completed is logged for it.
        if (sales.isEmpty()) return

        // The tracker gets the raw sales with the order ID, while the event below gets each sale's
        // own event info.
        reporter.logProductAdSales(context, orderId, sales)

        val checkoutProducts = JSONArray()
        for (sale in sales) {
            checkoutProducts.put(sale.toEventInfo())
        }
        Minevel.logEvent(
            "checkout_completed",
            JSONObject()
                .put("checkout_products", checkoutProducts)
                .put("order_currency", orderCurrency)
                .put("order_price", orderPrice)
                .put("user_agent", generateUserAgent())
                .apply {
                    // An empty order ID leaves the order_id key out instead of sending it blank.
                    if (orderId.isNotEmpty()) {
                        put("order_id", orderId)
                    }
                }
        )
    }

    /**
     * Logs one product_viewed event per product, each with a freshly built user agent; an empty
     * list logs nothing.
     */
    override fun logProductsImpression(products: List<Product>) {
        for (product in products) {
            Minevel.logEvent(
                "product_viewed",
                product.toEventInfo()
                    .put("user_agent", generateUserAgent()),
            )
        }
    }

    override fun logProductAddedToWishlist(product: Product) {
        Minevel.logEvent(
            "product_added_to_wishlist",
            product.toEventInfo()
                .put("user_agent", generateUserAgent()),
        )
    }

    override fun logProductAddedToCart(product: Product) {
        Minevel.logEvent(
            "product_added_to_cart",
            product.toEventInfo()
                .put("user_agent", generateUserAgent()),
        )
    }

    override fun logProductSearched(keyword: String, productIds: List<String>) {
        Minevel.logEvent("searched",
            JSONObject()
                .put("searched_keyword", keyword)
                .put("product_ids", JSONArray(productIds))
                .put("user_agent", generateUserAgent())
        )
    }

    override fun logSearchedProductClicked(keyword: String, productId: String) {
        Minevel.logEvent("search_clicked",
            JSONObject()
                .put("searched_keyword", keyword)
                .put("product_id", productId)
                .put("user_agent", generateUserAgent())
        )
    }

    /**
     * Common base of every sponsored-ad event, also used by the three ad callbacks through
     * with(client). A new JSONObject is returned on each call, so callers can add fields to it.
     */
    internal fun buildRequestInfo(requestId: String, placementId: Int): JSONObject {
        return JSONObject()
            .put("request_id", requestId)
            .put("marketplace_id", marketPlaceId)
            .put("placement_id", placementId)
            .put("user_agent", generateUserAgent())
    }

    /**
     * Adds the single-ad fields to the receiver and returns it for chaining. org.json drops a key
     * whose value is null, so an ad without misc gets no misc key.
     */
    private fun JSONObject.addProductAdInfo(
        productAd: ProductAd,
    ): JSONObject {
        return put("product_id", productAd.productId)
            .put("advertiser_id", productAd.advertiserId)
            .put("ad_id", productAd.adId)
            .put("position", productAd.position)
            .put("misc", productAd.misc)
    }

    /**
     * Parallel arrays over productAds in list order, plus reqTs as req_ts; the callbacks pass the
     * epoch-millisecond time their request started.
     */
    internal fun JSONObject.addAdsInfo(
        productAds: List<ProductAd>,
        reqTs: Long,
    ): JSONObject {
        return put("campaign_ids", JSONArray(productAds.map { it.campaignId }))
            .put("product_ids", JSONArray(productAds.map { it.productId }))
            .put("req_ts", reqTs)
            .put("ad_ids", JSONArray(productAds.map { it.adId }))
            .put("advertiser_ids", JSONArray(productAds.map { it.advertiserId }))
            .put("positions", JSONArray(productAds.map { it.position }))
            .put("miscs", JSONArray(productAds.map { it.misc }))
    }

    /**
     * Returns the agent as a JSON string, not an object, so it nests inside each event as text.
     * When the Application has been collected, preferences is null and put drops the sdk_type and
     * sdk_version keys. model joins manufacturer and model with a space.
     */
    fun generateUserAgent(): String {
        val preferences = applicationRef.get()?.let { PreferenceRepository(it) }
        return JSONObject()
            .put("sdk_type", preferences?.sdkType)
            .put("sdk_version", preferences?.sdkVersion)
            .put("os_version", Build.VERSION.SDK_INT)
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("app_version", SessionTracker.appVersionName)
            .put("target_sdk_version", SessionTracker.appTargetSdkVersion)
            .toString()
    }

    /**
     * Returns the application context, not an activity. Each time the weak reference is empty it
     * reports the SDK as not initialized and leaves callers to return early on null.
     */
    private fun context(): Context? {
        val context: Context? = applicationRef.get()?.applicationContext
        if (context == null) {
            MinevelSdk.handleSdkNotInitialized()
        }
        return context
    }

    companion object {
        /**
         * Works without an RmnSdk instance. The bridge is enabled only if the view reports a
         * context; otherwise the call is logged at debug level and skipped.
         */
        fun onEnableWebSdkBridge(webView: WebView) {
            val context = webView.getContext()
            if (context == null) {
                MinevelLogger.d("enable WebView bridge but no context: %s", webView)
                return
            }
            RmnBridge.install(webView)
        }
    }
}
