/*
 * Sends ad requests and event logs through RestService and reports each outcome to an AsyncResult
 * on the main thread. The three ad methods follow the same flow. They report onStarted, build a
 * JSON payload from the marketplace id, the placement, an optional limit and the Minevel id,
 * resolve the api base URL from the stored rmnConfig, and then POST to its /v0/proxy/ads path. A
 * response counts as success only when it parses and has at least one placement; every other
 * outcome goes through the error helper, which maps HTTP status codes to MinevelError. Each
 * success or error reported to a listener is followed by onCompleted.
 */
package com.minevel.internal.rmn

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger
import com.minevel.common.rest.RestService
import com.minevel.internal.InternalSdkManager
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.model.PostBannerAdsResponse
import com.minevel.sdk.rmn.model.PostProductAdsResponse
import com.minevel.sdk.rmn.model.Product
import org.json.JSONArray
import org.json.JSONObject

class RmnAdsClient {
    /**
     * Bound to the main looper, so callbacks posted from other threads run on the UI thread in the
     * order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Looked up from the InternalSdkManager singleton on every access rather than stored, so each
     * request uses whatever client is current at call time.
     */
    private val restClient: RestService
        get() = InternalSdkManager.getInstance().restClient

    // Returns the configured ads endpoint, or reports InvalidEndpoint when none is set.
    private fun resolveEndpoint(context: Context, asyncResult: AsyncResult?): String? {
        // A missing rmnConfig and a config without an api both give null here; with a null
        // asyncResult the caller just gets null and nothing is reported.
        val api = PreferenceStore(context).rmnConfig?.api
        if (api == null) {
            asyncResult?.let { notifyEndpointErrorAndCompleted(it) }
        }
        return api
    }

    /**
     * Requests product ads that match a search term, sending each entry of products with its
     * category string and id. Failures while building the payload or handling the response are
     * reported through asyncResult rather than thrown.
     */
    fun searchProducts(context: Context, search: String, placementId: Int, maxAmount: Int, products: MutableList<Product>, asyncResult: AsyncResult) {
        // onStarted is queued before any check, so even a missing endpoint produces onStarted,
        // then onError, then onCompleted.
        notify(Runnable { asyncResult.onStarted() })
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        val payload = JSONObject()
        try {
            // The safe cast yields null when the Rmn instance is not an RmnClient; org.json's put
            // with a null value removes the key, so marketplace_id is then left out of the
            // payload.
            val marketplaceId = (Minevel.getRmn() as? RmnClient)?.marketplaceId
            payload.put("marketplace_id", marketplaceId)
            payload.put("page_number", 1)
            val placements = JSONArray()
            placements.put(JSONObject().put("placement_id", placementId))
            payload.put("placements", placements)
            // Zero or a negative value means no limit: maxAmount 0 omits max_ads, while 5 sends
            // "max_ads": 5.
            if (maxAmount > 0) {
                payload.put("max_ads", maxAmount)
            }
            payload.put("search", search)
            val productsArray = JSONArray()
            for (product in products) {
                // One object is built per product; an empty list still sends an empty products
                // array.
                productsArray.put(JSONObject().put("category", product.productCategoriesString).put("id", product.productId))
            }
            payload.put("products", productsArray)
            // The same Minevel id is sent both as session_id and as customer_id.
            val sessionId = AiquaSdk.getMinevelId(context).toString()
            payload.put("session_id", sessionId)
            payload.put("customer", JSONObject().put("customer_id", sessionId).put("device_type", "android"))
        } catch (e: Throwable) {
            notifyRequiredErrorAndCompleted(asyncResult, e)
            return
        }
        // Resolved after the payload is built, so a payload error is reported first and returns
        // early; on null, resolveEndpoint has already queued the endpoint error and onCompleted.
        val endpoint = resolveEndpoint(context, asyncResult) ?: return
        MinevelLogger.Loggers.d("searchProducts: %s, %s", payload, asyncResult)
        restClient.post(
            "$endpoint/v0/proxy/ads", headers, payload,
            { response, meta ->
                try {
                    // The first X-Request-Id header value, or null when meta or the header is
                    // absent; it is passed to the parser together with the body.
                    val requestId = meta?.get("X-Request-Id")?.firstOrNull()
                    val result = PostProductAdsResponse.fromJson(response, requestId)
                    // An empty placements list is handled like a parse failure and reported with
                    // no throwable, which the error helper turns into Unknown.
                    if (result != null && result.placements.isNotEmpty()) {
                        MinevelLogger.Loggers.d("searchProducts success")
                        notifySuccessAndCompleted(asyncResult, result)
                    } else {
                        MinevelLogger.Loggers.d("searchProducts failed")
                        notifyRequiredErrorAndCompleted(asyncResult, null)
                    }
                } catch (e: Throwable) {
                    MinevelLogger.Loggers.d(e, "searchProducts failed")
                    notifyRequiredErrorAndCompleted(asyncResult, e)
                }
            },
            { error ->
                MinevelLogger.Loggers.d(error, "searchProducts failed")
                notifyRequiredErrorAndCompleted(asyncResult, error)
            }
        )
    }

    /**
     * Uses the same flow and response handling as searchProducts, but the payload carries a
     * category instead of a search term.
     */
    fun getProducts(context: Context, category: String, placementId: Int, maxAmount: Int, products: MutableList<Product>, asyncResult: AsyncResult) {
        notify(Runnable { asyncResult.onStarted() })
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        val payload = JSONObject()
        try {
            val marketplaceId = (Minevel.getRmn() as? RmnClient)?.marketplaceId
            payload.put("marketplace_id", marketplaceId)
            payload.put("page_number", 1)
            val placements = JSONArray()
            placements.put(JSONObject().put("placement_id", placementId))
            payload.put("placements", placements)
            if (maxAmount > 0) {
                payload.put("max_ads", maxAmount)
            }
            payload.put("category", category)
            val productsArray = JSONArray()
            for (product in products) {
                productsArray.put(JSONObject().put("category", product.productCategoriesString).put("id", product.productId))
            }
            payload.put("products", productsArray)
            val sessionId = AiquaSdk.getMinevelId(context).toString()
            payload.put("session_id", sessionId)
            payload.put("customer", JSONObject().put("customer_id", sessionId).put("device_type", "android"))
        } catch (e: Throwable) {
            notifyRequiredErrorAndCompleted(asyncResult, e)
            return
        }
        val endpoint = resolveEndpoint(context, asyncResult) ?: return
        MinevelLogger.Loggers.d("getProducts: %s, %s", payload, asyncResult)
        restClient.post(
            "$endpoint/v0/proxy/ads", headers, payload,
            { response, meta ->
                try {
                    val requestId = meta?.get("X-Request-Id")?.firstOrNull()
                    val result = PostProductAdsResponse.fromJson(response, requestId)
                    if (result != null && result.placements.isNotEmpty()) {
                        MinevelLogger.Loggers.d("getProducts success")
                        notifySuccessAndCompleted(asyncResult, result)
                    } else {
                        MinevelLogger.Loggers.d("getProducts failed")
                        notifyRequiredErrorAndCompleted(asyncResult, null)
                    }
                } catch (e: Throwable) {
                    MinevelLogger.Loggers.d(e, "getProducts failed")
                    notifyRequiredErrorAndCompleted(asyncResult, e)
                }
            },
            { error ->
                MinevelLogger.Loggers.d(error, "getProducts failed")
                notifyRequiredErrorAndCompleted(asyncResult, error)
            }
        )
    }

    /**
     * Banner variant of the same request: it sends no search, category or products fields, and the
     * response is parsed as PostBannerAdsResponse.
     */
    fun getBanners(context: Context, placementId: Int, maxAmount: Int, asyncResult: AsyncResult) {
        notify(Runnable { asyncResult.onStarted() })
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        val payload = JSONObject()
        try {
            val marketplaceId = (Minevel.getRmn() as? RmnClient)?.marketplaceId
            payload.put("marketplace_id", marketplaceId)
            payload.put("page_number", 1)
            val placements = JSONArray()
            placements.put(JSONObject().put("placement_id", placementId))
            payload.put("placements", placements)
            if (maxAmount > 0) {
                payload.put("max_ads", maxAmount)
            }
            val sessionId = AiquaSdk.getMinevelId(context).toString()
            payload.put("session_id", sessionId)
            payload.put("customer", JSONObject().put("customer_id", sessionId).put("device_type", "android"))
        } catch (e: Throwable) {
            notifyRequiredErrorAndCompleted(asyncResult, e)
            return
        }
        val endpoint = resolveEndpoint(context, asyncResult) ?: return
        MinevelLogger.Loggers.d("getBanners: %s, %s", payload, asyncResult)
        restClient.post(
            "$endpoint/v0/proxy/ads", headers, payload,
            { response, meta ->
                try {
                    val requestId = meta?.get("X-Request-Id")?.firstOrNull()
                    val result = PostBannerAdsResponse.fromJson(response, requestId)
                    if (result != null && result.placements.isNotEmpty()) {
                        MinevelLogger.Loggers.d("getBanners success")
                        notifySuccessAndCompleted(asyncResult, result)
                    } else {
                        MinevelLogger.Loggers.d("getBanners failed")
                        notifyRequiredErrorAndCompleted(asyncResult, null)
                    }
                } catch (e: Throwable) {
                    MinevelLogger.Loggers.d(e, "getBanners failed")
                    notifyRequiredErrorAndCompleted(asyncResult, e)
                }
            },
            { error ->
                MinevelLogger.Loggers.d(error, "getBanners failed")
                notifyRequiredErrorAndCompleted(asyncResult, error)
            }
        )
    }

    /**
     * Posts a caller-built event object unchanged to the event base URL's /v0/proxy/events path.
     * Unlike the ad calls, it sends no Accept header, reports no onStarted, and accepts a null
     * asyncResult.
     */
    fun logEvent(context: Context, event: JSONObject, asyncResult: AsyncResult?) {
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Content-Type"] = "application/json"
        // Uses the separate event URL from rmnConfig, not the api URL used for ads.
        val endpoint = PreferenceStore(context).rmnConfig?.event
        if (endpoint == null) {
            notifyEndpointErrorAndCompleted(asyncResult)
            return
        }
        MinevelLogger.Loggers.d("logEvent: %s", event)
        restClient.post(
            "$endpoint/v0/proxy/events", headers, event,
            { _, _ ->
                MinevelLogger.Loggers.d("logEvent success: %s", event)
                // The response body is ignored, so success always carries null data.
                notifySuccessAndCompleted(asyncResult, null)
            },
            { error ->
                MinevelLogger.Loggers.d(error, "logEvent failed: %s", event)
                notifyRequiredErrorAndCompleted(asyncResult, error)
            }
        )
    }

    /**
     * Both callbacks are queued even when asyncResult is null; the safe calls then make them
     * no-ops.
     */
    private fun notifyEndpointErrorAndCompleted(asyncResult: AsyncResult?) {
        notify(Runnable { asyncResult?.onError(MinevelError.InvalidEndpoint, null, null) })
        notify(Runnable { asyncResult?.onCompleted() })
    }

    private fun notifySuccessAndCompleted(asyncResult: AsyncResult?, data: Any?) {
        // Without a listener nothing is queued at all.
        if (asyncResult == null) {
            return
        }
        notify(Runnable { asyncResult.onSuccess(data) })
        notify(Runnable { asyncResult.onCompleted() })
    }

    /**
     * onError and onCompleted are queued as two separate runnables, so an exception thrown by
     * onError is logged by execute and onCompleted still runs.
     */
    private fun notifyRequiredErrorAndCompleted(asyncResult: AsyncResult?, error: Throwable?) {
        if (asyncResult == null) {
            return
        }
        notify(Runnable {
            // Only HTTP failures map their status code to a specific MinevelError. Any other
            // throwable, or a null one, becomes Unknown.
            if (error is RestService.HttpException) {
                val code = MinevelError.from(error.code)
                // Takes the first non-empty text from message, then localizedMessage, then status,
                // and falls back to the error name.
                val message =
                    if (!error.message.isNullOrEmpty()) error.message
                    else if (!error.localizedMessage.isNullOrEmpty()) error.localizedMessage
                    else if (error.status.isNotEmpty()) error.status
                    else code.name
                // The text has the form "name (detail)". For example, empty messages with status "
                // Bad Gateway " give "<name> (Bad Gateway)" once trimmed.
                asyncResult.onError(code, "${code.name} (${message?.trim()})", error)
            } else if (error != null) {
                asyncResult.onError(MinevelError.Unknown, error.message, error)
            } else {
                asyncResult.onError(MinevelError.Unknown, null, null)
            }
        })
        // Queued after the outcome, so listeners always see success or error before completion.
        notify(Runnable { asyncResult.onCompleted() })
    }

    // Runs the callback on the main thread, directly when already there.
    private fun notify(runnable: Runnable) {
        // On the main thread the runnable finishes before notify returns, so consecutive calls
        // made there execute in call order without a handler round trip.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            execute(runnable)
        } else {
            // From any other thread the runnable joins the main queue and runs after anything
            // posted earlier.
            mainHandler.post(Runnable { execute(runnable) })
        }
    }

    companion object {
        /**
         * Catches and logs anything a listener throws, so one failing callback neither crashes the
         * main thread nor stops the next queued runnable.
         */
        private fun execute(runnable: Runnable) {
            try {
                runnable.run()
            } catch (throwable: Throwable) {
                MinevelLogger.Loggers.d(throwable, "execute failed: %s", runnable)
            }
        }
    }
}
