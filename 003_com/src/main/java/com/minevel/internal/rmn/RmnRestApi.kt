/*
 * Builds JSON POST requests for product searches, product ads, banner ads and event logging, sends
 * them through the SDK's shared RESTClient, and reports each outcome to an AsyncResult. Each
 * request method calls onStarted, builds headers and a body holding the marketplace ID, page 1,
 * one placement and the device's Minevel ID, resolves the base URL from the stored rmn config, and
 * then posts. A successful response is parsed by the model's fromJson together with the
 * X-Request-Id header and is routed to handleSuccess or handleError. All callbacks go through
 * execute, which runs them on the main thread. Both calls come from the same thread in sequence,
 * so the outcome callback runs before onCompleted.
 */
package com.minevel.internal.rmn

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger
import com.minevel.common.rest.RESTClient
import com.minevel.internal.MinevelSdk
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.model.PostBannerAdsResponse
import com.minevel.sdk.rmn.model.PostProductAdsResponse
import com.minevel.sdk.rmn.model.PostSearchProductsResponse
import com.minevel.sdk.rmn.model.Product
import com.syleza.qg.BuildConfig
import org.json.JSONArray
import org.json.JSONObject

internal class RmnRestApi {

    /**
     * Bound to the main looper; execute posts callbacks here when it is called from any other
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posts a search to the recommendations endpoint. Unlike the ad methods, success needs only a
     * non-null parse and does not check placements.
     */
    fun searchProductsWithDetails(
        context: Context,
        search: String,
        placementId: Int,
        asyncResult: AsyncResult<PostSearchProductsResponse>
    ) {
        // Sent before any checks, so a body that fails to build or a missing endpoint still yields
        // onStarted, then onError, then onCompleted.
        execute { asyncResult.onStarted() }

        val headers: MutableMap<String, String> = mutableMapOf()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"

        val param = JSONObject()

        // Any exception while building the body is reported through handleError, and the method
        // returns before any network call.
        try {
            // If Minevel.rmn is not an RmnSdk, the value is null and org.json's put drops the
            // key, so the request has no marketplace_id.
            param.put("marketplace_id", (Minevel.rmn as? RmnSdk)?.marketPlaceId)
            // The page is fixed at 1; none of these methods asks for later pages.
            param.put("page_number", 1)
            val jsonArrayPlacements = JSONArray()
            // placements is always a one-element array holding the caller's placementId.
            jsonArrayPlacements.put(JSONObject().apply { put("placement_id", placementId) })
            param.put("placements", jsonArrayPlacements)
            param.put("search", search)

            // The string template stores a String in the body whatever type getMinevelId returns.
            val minevelId = "${Utility.getMinevelId(context)}"
            // The same ID is sent as both session_id and minevel_id.
            param.put("session_id", minevelId)
            param.put("minevel_id", minevelId)
        } catch (e: Throwable) {
            handleError(asyncResult, e)
            return
        }

        // getEndpoint has already sent InvalidEndpoint and onCompleted when it returns null, so
        // the method only needs to return.
        val endpoint = getEndpoint(context, asyncResult) ?: return

        // The full request body is logged in every build, while response bodies are logged only in
        // DEBUG builds.
        MinevelLogger.d("searchProductsWithDetails: %s, %s", param, asyncResult)
        restClient.post(
            endpoint + "/" + API_SEARCH_PRODUCTS_WITH_DETAILS,
            headers,
            param,
            success = { body, httpHeaders ->
                try {
                    // The header map holds a list of values per name; the first X-Request-Id value
                    // is passed, or null when the headers or that header are absent.
                    val result = PostSearchProductsResponse.fromJson(body, httpHeaders?.get("X-Request-Id")?.firstOrNull())
                    if (result != null) {
                        // Release builds log only the outcome, so response bodies and headers stay
                        // out of their logs.
                        if (BuildConfig.DEBUG) {
                            MinevelLogger.d("searchProductsWithDetails success: %s, %s", body, httpHeaders)
                        } else {
                            MinevelLogger.d("searchProductsWithDetails success")
                        }
                        handleSuccess(asyncResult, result)
                    } else {
                        if (BuildConfig.DEBUG) {
                            MinevelLogger.d("searchProductsWithDetails failed: %s, %s", body, httpHeaders)
                        } else {
                            MinevelLogger.d("searchProductsWithDetails failed")
                        }
                        // A null parse has no throwable, so handleError maps it to
                        // MinevelError.Unknown with no message.
                        handleError(asyncResult, null)
                    }
                } catch (e: Throwable) {
                    if (BuildConfig.DEBUG) {
                        MinevelLogger.d(e, "searchProductsWithDetails failed: %s, %s", body, httpHeaders)
                    } else {
                        MinevelLogger.d(e, "searchProductsWithDetails failed")
                    }
                    handleError(asyncResult, e)
                }
            },
            error = { e ->
                MinevelLogger.d(e, "searchProductsWithDetails failed")
                handleError(asyncResult, e)
            }
        )
    }

    /**
     * Requests product ads for a search term, sending the caller's products as context, to the
     * proxy ads endpoint.
     */
    fun searchProducts(
        context: Context,
        search: String,
        placementId: Int,
        maxAmount: Int,
        products: List<Product>,
        asyncResult: AsyncResult<PostProductAdsResponse>
    ) {
        execute { asyncResult.onStarted() }

        val headers: MutableMap<String, String> = mutableMapOf()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"

        val param = JSONObject()

        try {
            param.put("marketplace_id", (Minevel.rmn as? RmnSdk)?.marketPlaceId)
            param.put("page_number", 1)
            val jsonArrayPlacements = JSONArray()
            jsonArrayPlacements.put(JSONObject().apply { put("placement_id", placementId) })
            param.put("placements", jsonArrayPlacements)
            // max_ads is sent only when positive; with 0 or a negative value the key is left out
            // of the body.
            if (maxAmount > 0) {
                param.put("max_ads", maxAmount)
            }
            param.put("search", search)

            // Each product becomes an object with category and id. An empty list still sends an
            // empty products array.
            val jsonArrayProducts = JSONArray()
            products.forEach {
                jsonArrayProducts.put(
                    JSONObject()
                        .put("category", it.getProductCategoriesString())
                        .put("id", it.productId)
                )
            }
            param.put("products", jsonArrayProducts)

            val minevelId = "${Utility.getMinevelId(context)}"
            param.put("session_id", minevelId)
            // The Minevel ID is reused as customer_id, and device_type is always android.
            param.put(
                "customer", JSONObject()
                    .put("customer_id", minevelId)
                    .put("device_type", "android")
            )
        } catch (e: Throwable) {
            handleError(asyncResult, e)
            return
        }

        val endpoint = getEndpoint(context, asyncResult) ?: return

        MinevelLogger.d("searchProducts: %s, %s", param, asyncResult)
        restClient.post(
            endpoint + "/" + API_SEARCH_PRODUCTS,
            headers,
            param,
            success = { body, httpHeaders ->
                try {
                    val result = PostProductAdsResponse.fromJson(body, httpHeaders?.get("X-Request-Id")?.firstOrNull())
                    // A response that parses but has an empty placements list counts as a failure
                    // and reaches the caller as MinevelError.Unknown.
                    if (result != null && result.placements.isNotEmpty()) {
                        if (BuildConfig.DEBUG) {
                            MinevelLogger.d("searchProducts success: %s, %s", body, httpHeaders)
                        } else {
                            MinevelLogger.d("searchProducts success")
                        }
                        handleSuccess(asyncResult, result)
                    } else {
                        if (BuildConfig.DEBUG) {
                            MinevelLogger.d("searchProducts failed: %s, %s", body, httpHeaders)
                        } else {
                            MinevelLogger.d("searchProducts failed")
                        }
                        handleError(asyncResult, null)
                    }
                } catch (e: Throwable) {
                    if (BuildConfig.DEBUG) {
                        MinevelLogger.d(e, "searchProducts failed: %s, %s", body, httpHeaders)
                    } else {
                        MinevelLogger.d(e, "searchProducts failed")
                    }
                    handleError(asyncResult, e)
                }
            },
            error = { e ->
                MinevelLogger.d(e, "searchProducts failed")
                handleError(asyncResult, e)
            }
        )
    }

    /**
     * Builds the same body as searchProducts, except that it sends category where searchProducts
     * sends search.
     */
    fun getProducts(
        context: Context,
        category: String,
        placementId: Int,
        maxAmount: Int,
        products: List<Product>,
        asyncResult: AsyncResult<PostProductAdsResponse>
    ) {
        execute { asyncResult.onStarted() }

        val headers: MutableMap<String, String> = mutableMapOf()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"

        val param = JSONObject()

        try {
            param.put("marketplace_id", (Minevel.rmn as? RmnSdk)?.marketPlaceId)
            param.put("page_number", 1)
            val jsonArrayPlacements = JSONArray()
            jsonArrayPlacements.put(JSONObject().apply { put("placement_id", placementId) })
            param.put("placements", jsonArrayPlacements)
            if (maxAmount > 0) {
                param.put("max_ads", maxAmount)
            }
            param.put("category", category)

            val jsonArrayProducts = JSONArray()
            products.forEach {
                jsonArrayProducts.put(
                    JSONObject()
                        .put("category", it.getProductCategoriesString())
                        .put("id", it.productId)
                )
            }
            param.put("products", jsonArrayProducts)

            val minevelId = "${Utility.getMinevelId(context)}"
            param.put("session_id", minevelId)
            param.put(
                "customer", JSONObject()
                    .put("customer_id", minevelId)
                    .put("device_type", "android")
            )
        } catch (e: Throwable) {
            handleError(asyncResult, e)
            return
        }

        val endpoint = getEndpoint(context, asyncResult) ?: return

        MinevelLogger.d("getProducts: %s, %s", param, asyncResult)
        // Uses the same path as searchProducts; the server can tell the two requests apart only by
        // their body keys.
        restClient.post(
            endpoint + "/" + API_SEARCH_PRODUCTS,
            headers,
            param,
            success = { body, httpHeaders ->
                try {
                    val result = PostProductAdsResponse.fromJson(body, httpHeaders?.get("X-Request-Id")?.firstOrNull())
                    if (result != null && result.placements.isNotEmpty()) {
                        if (BuildConfig.DEBUG) {
                            MinevelLogger.d("getProducts success: %s, %s", body, httpHeaders)
                        } else {
                            MinevelLogger.d("getProducts success")
                        }
                        handleSuccess(asyncResult, result)
                    } else {
                        if (BuildConfig.DEBUG) {
                            MinevelLogger.d("getProducts failed: %s, %s", body, httpHeaders)
                        } else {
                            MinevelLogger.d("getProducts failed")
                        }
                        handleError(asyncResult, null)
                    }
                } catch (e: Throwable) {
                    if (BuildConfig.DEBUG) {
                        MinevelLogger.d(e, "getProducts failed: %s, %s", body, httpHeaders)
                    } else {
                        MinevelLogger.d(e, "getProducts failed")
                    }
                    handleError(asyncResult, e)
                }
            },
            error = { e ->
                MinevelLogger.d(e, "getProducts failed")
                handleError(asyncResult, e)
            }
        )
    }

    /**
     * Sends no search, category or products; the body holds only the marketplace, page, placement,
     * optional max_ads and customer.
     */
    fun getBanners(
        context: Context,
        placementId: Int,
        maxAmount: Int,
        asyncResult: AsyncResult<PostBannerAdsResponse>
    ) {
        execute { asyncResult.onStarted() }

        val headers: MutableMap<String, String> = mutableMapOf()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"

        val param = JSONObject()

        try {
            param.put("marketplace_id", (Minevel.rmn as? RmnSdk)?.marketPlaceId)
            param.put("page_number", 1)
            val jsonArrayPlacements = JSONArray()
            jsonArrayPlacements.put(JSONObject().apply { put("placement_id", placementId) })
            param.put("placements", jsonArrayPlacements)
            if (maxAmount > 0) {
                param.put("max_ads", maxAmount)
            }

            val minevelId = "${Utility.getMinevelId(context)}"
            param.put("session_id", minevelId)
            param.put(
                "customer", JSONObject()
                    .put("customer_id", minevelId)
                    .put("device_type", "android")
            )
        } catch (e: Throwable) {
            handleError(asyncResult, e)
            return
        }

        val endpoint = getEndpoint(context, asyncResult) ?: return

        MinevelLogger.d("getBanners: %s, %s", param, asyncResult)
        // API_GET_BANNERS holds the same path as API_SEARCH_PRODUCTS, so banner and product ads
        // share one endpoint.
        restClient.post(
            endpoint + "/" + API_GET_BANNERS,
            headers,
            param,
            success = { body, httpHeaders ->
                try {
                    val result = PostBannerAdsResponse.fromJson(body, httpHeaders?.get("X-Request-Id")?.firstOrNull())
                    if (result != null && result.placements.isNotEmpty()) {
                        if (BuildConfig.DEBUG) {
                            MinevelLogger.d("getBanners success: %s, %s", body, httpHeaders)
                        } else {
                            MinevelLogger.d("getBanners success")
                        }
                        handleSuccess(asyncResult, result)
                    } else {
                        if (BuildConfig.DEBUG) {
                            MinevelLogger.d("getBanners failed: %s, %s", body, httpHeaders)
                        } else {
                            MinevelLogger.d("getBanners failed")
                        }
                        handleError(asyncResult, null)
                    }
                } catch (e: Throwable) {
                    if (BuildConfig.DEBUG) {
                        MinevelLogger.d(e, "getBanners failed: %s, %s", body, httpHeaders)
                    } else {
                        MinevelLogger.d(e, "getBanners failed")
                    }
                    handleError(asyncResult, e)
                }
            },
            error = { e ->
                MinevelLogger.d(e, "getBanners failed")
                handleError(asyncResult, e)
            }
        )
    }

    /**
     * Sends the caller's event object unchanged to the event URL rather than the api URL. It sends
     * no onStarted, and asyncResult may be null for fire-and-forget calls.
     */
    fun logEvent(context: Context, event: JSONObject, asyncResult: AsyncResult<*>? = null) {
        val headers: MutableMap<String, String> = mutableMapOf()
        // Only Content-Type is set, because the response body is never read.
        headers["Content-Type"] = "application/json"

        // Reads the separate event field of the rmn config and handles a null the same way
        // getEndpoint does.
        val endpoint = PreferenceRepository(context).rmnConfig?.event
        if (endpoint == null) {
            execute { asyncResult?.onError(MinevelError.InvalidEndpoint, null, null) }
            execute { asyncResult?.onCompleted() }
            return
        }

        MinevelLogger.d("logEvent: %s", event)
        restClient.post(
            endpoint + "/" + API_LOG_EVENT,
            headers,
            event,
            success = { body, _ ->
                if (BuildConfig.DEBUG) {
                    MinevelLogger.d("logEvent success: %s, %s", body, event)
                } else {
                    MinevelLogger.d("logEvent success: %s", event)
                }
                @Suppress("UNCHECKED_CAST")
                handleSuccess(asyncResult as AsyncResult<Any?>?, null)
            },
            error = { e ->
                MinevelLogger.d(e, "logEvent failed: %s", event)
                handleError(asyncResult, e)
            }
        )
    }

    /**
     * Builds a new PreferenceRepository on each call, so a changed api URL takes effect on the
     * next request.
     */
    private fun getEndpoint(context: Context, asyncResult: AsyncResult<*>?): String? {
        val endpoint = PreferenceRepository(context).rmnConfig?.api
        if (endpoint == null) {
            execute { asyncResult?.onError(MinevelError.InvalidEndpoint, null, null) }
            execute { asyncResult?.onCompleted() }
            return null
        }
        return endpoint
    }

    /**
     * Does nothing when asyncResult is null. onSuccess and onCompleted are separate runnables, so
     * if onSuccess throws, execute logs it and onCompleted still runs.
     */
    private fun <T> handleSuccess(asyncResult: AsyncResult<T>?, result: T) {
        asyncResult?.also {
            execute { it.onSuccess(result) }
            execute { it.onCompleted() }
        }
    }

    /**
     * Reports the failure and then onCompleted, both on the main thread. A null asyncResult makes
     * this a no-op. A null e maps to MinevelError.Unknown with no message and no cause.
     */
    private fun handleError(asyncResult: AsyncResult<*>?, e: Throwable?) {
        asyncResult?.also {
            execute {
                // HTTP status failures are mapped from their status code. Any other throwable, or
                // null, falls through to Unknown.
                if (e is RESTClient.HTTPStatusError) {
                    val error = MinevelError.from(e.code)
                    // Prefer the most descriptive non-empty text, falling back to the error name
                    val errorMessage: String? = when {
                        !e.message.isNullOrEmpty() -> e.message
                        !e.localizedMessage.isNullOrEmpty() -> e.localizedMessage
                        e.status.isNotEmpty() -> e.status
                        else -> error.name
                    }
                    // The inner text is trimmed and wrapped in parentheses after the error name.
                    // For example, a mapped error named E with message " Not Found " produces "E
                    // (Not Found)". With no usable text, the name appears twice: "E (E)".
                    it.onError(error, "${error.name} (${errorMessage?.trim()})", e)
                } else if (e != null) {
                    // The throwable's own message is passed as is and may be null.
                    it.onError(MinevelError.Unknown, e.message, e)
                } else {
                    it.onError(MinevelError.Unknown, null, null)
                }
            }
            // Kept in its own runnable so that onCompleted is still delivered if onError throws.
            execute { it.onCompleted() }
        }
    }

    /**
     * Looked up from the MinevelSdk singleton on every access rather than cached in a field.
     */
    private val restClient: RESTClient
        get() = MinevelSdk.get().restClient as RESTClient

    // Runs the callback on the main thread, logging instead of propagating failures
    private fun execute(runnable: Runnable) {
        val executable = Runnable {
            try {
                runnable.run()
            } catch (e: Throwable) {
                MinevelLogger.d(e, "execute failed: %s", runnable)
            }
        }
        // On the main thread the callback runs at once, so it can fire before the calling method
        // returns. From any other thread it is queued on mainHandler in posting order.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            executable.run()
        } else {
            mainHandler.post(executable)
        }
    }

    /**
     * Each path is appended to the configured base URL after a slash. A base of B gives
     * B/v0/proxy/ads for both product and banner ads.
     */
    companion object {
        private const val API_SEARCH_PRODUCTS_WITH_DETAILS = "v0/recommendations/search_products"
        private const val API_SEARCH_PRODUCTS = "v0/proxy/ads"
        private const val API_GET_BANNERS = "v0/proxy/ads"
        private const val API_LOG_EVENT = "v0/proxy/events"
    }
}
