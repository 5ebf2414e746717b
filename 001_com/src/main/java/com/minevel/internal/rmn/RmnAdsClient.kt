/*
 * Sends ad requests for product searches, category products and banners, plus event logs, to
 * backend endpoints read from stored preferences, and reports each outcome through an AsyncResult
 * on the main thread. Each ad method signals onStarted, builds a JSON body from the placement, an
 * optional ad cap and the session id, and resolves the base endpoint before posting to the ads
 * proxy path. The response callbacks parse the body together with the request id header and route
 * the outcome to notifySuccess or notifyError. Both of these finish with onCompleted, and every
 * callback goes through runOnMainThread, so a listener that throws is only logged.
 */
package com.minevel.internal.rmn

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.rest.RestApi
import com.minevel.internal.MinevelCore
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.model.PostBannerAdsResponse
import com.minevel.sdk.rmn.model.PostProductAdsResponse
import com.minevel.sdk.rmn.model.Product
import org.json.JSONArray
import org.json.JSONObject

internal class RmnAdsClient {
    /**
     * Bound to the main looper so that callbacks arriving from worker threads are queued onto the
     * UI thread in the order they are posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns null when no RMN config or base endpoint is stored, after queuing InvalidEndpoint
     * and then onCompleted. Callers stop on null, so the listener sees started, then error, then
     * completed, and no request is sent.
     */
    private fun resolveEndpoint(context: Context, asyncResult: AsyncResult<*>?): String? {
        val endpoint = SdkPreferences(context).rmnConfig?.baseEndpoint
        if (endpoint == null) {
            runOnMainThread { notifyInvalidEndpoint(asyncResult) }
            runOnMainThread { notifyCompleted(asyncResult) }
        }
        return endpoint
    }

    /**
     * Looked up from MinevelCore on every access rather than cached in this client.
     */
    private val restClient: RestApi
        get() = MinevelCore.getInstance().restClient

    fun searchProducts(
        context: Context,
        search: String,
        placementId: Int,
        maxAmount: Int,
        products: List<Product>,
        asyncResult: AsyncResult<PostProductAdsResponse>
    ) {
        // Signalled before the body is built, so even a failure while building is seen by the
        // listener as started, then error, then completed.
        runOnMainThread { asyncResult.onStarted() }
        val headers = mutableMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )
        val body: JSONObject
        // Any throw while building the body is reported through notifyError and the method returns
        // without sending a request or reading the endpoint.
        try {
            body = JSONObject().apply {
                // If the RMN instance is not an MinevelRmn, the value is null and org.json drops
                // the key instead of writing null.
                put("marketplace_id", (Minevel.getRmn() as? MinevelRmn)?.marketId)
                put("page_number", 1)
                put(
                    "placements",
                    JSONArray().put(JSONObject().put("placement_id", placementId))
                )
                // A maxAmount of zero or less leaves max_ads out of the body entirely. For
                // example, 3 sends max_ads 3, while 0 or -1 sends no cap.
                if (maxAmount > 0) put("max_ads", maxAmount)
                put("search", search)
                put("products", JSONArray().apply {
                    products.forEach { product ->
                        put(
                            JSONObject()
                                .put("category", product.productCategoriesString)
                                .put("id", product.productId)
                        )
                    }
                })
                // The same session id fills both session_id and the customer's customer_id. The
                // string template turns a null id into the text "null" rather than dropping the
                // key.
                val deviceId = SdkUtils.getSessionId(context)
                put("session_id", "$deviceId")
                put(
                    "customer",
                    JSONObject()
                        .put("customer_id", "$deviceId")
                        .put("device_type", "android")
                )
            }
        } catch (tr: Throwable) {
            notifyError(asyncResult, tr)
            return
        }
        // The endpoint is checked only after the body is built, so a body error is reported ahead
        // of a missing endpoint.
        val baseEndpoint = resolveEndpoint(context, asyncResult) ?: return
        Loggers.d("searchProducts: %s, %s", body, asyncResult)
        restClient.post(
            "$baseEndpoint/v0/proxy/ads", headers, body,
            { jsonObject, headers1 ->
                try {
                    // Only the first X-Request-Id value is passed on, and it is null when the
                    // header is absent or the header map is null.
                    val id = headers1?.get("X-Request-Id")?.firstOrNull()
                    val response = PostProductAdsResponse.fromJson(jsonObject, id)
                    // A null parse result or a response with no placements still counts as
                    // success, but with a null result. For example, a body whose placements list
                    // is empty gives onSuccess(null) and not onError.
                    if (response != null && response.placements.isNotEmpty()) {
                        Loggers.d("searchProducts success")
                        notifySuccess(asyncResult, response)
                    } else {
                        Loggers.d("searchProducts failed")
                        notifySuccess(asyncResult, null)
                    }
                } catch (tr: Throwable) {
                    // Catches failures from parsing. Listener exceptions never reach here, because
                    // runOnMainThread wraps every callback in runSafely.
                    Loggers.d(tr, "searchProducts failed")
                    notifyError(asyncResult, tr)
                }
            },
            {
                // Transport and HTTP failures land here, and onErrorResult maps them to a
                // MinevelError.
                Loggers.d(it, "searchProducts failed")
                notifyError(asyncResult, it)
            }
        )
    }

    /**
     * Works like searchProducts, except that the body carries a category field in place of the
     * search text.
     */
    fun getProducts(
        context: Context,
        category: String,
        placementId: Int,
        maxAmount: Int,
        products: List<Product>,
        asyncResult: AsyncResult<PostProductAdsResponse>
    ) {
        runOnMainThread { asyncResult.onStarted() }
        val headers = mutableMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )
        val body: JSONObject
        try {
            body = JSONObject().apply {
                put("marketplace_id", (Minevel.getRmn() as? MinevelRmn)?.marketId)
                put("page_number", 1)
                put(
                    "placements",
                    JSONArray().put(JSONObject().put("placement_id", placementId))
                )
                if (maxAmount > 0) put("max_ads", maxAmount)
                put("category", category)
                put("products", JSONArray().apply {
                    products.forEach { product ->
                        put(
                            JSONObject()
                                .put("category", product.productCategoriesString)
                                .put("id", product.productId)
                        )
                    }
                })
                val deviceId = SdkUtils.getSessionId(context)
                put("session_id", "$deviceId")
                put(
                    "customer",
                    JSONObject()
                        .put("customer_id", "$deviceId")
                        .put("device_type", "android")
                )
            }
        } catch (tr: Throwable) {
            notifyError(asyncResult, tr)
            return
        }
        val baseEndpoint = resolveEndpoint(context, asyncResult) ?: return
        Loggers.d("getProducts: %s, %s", body, asyncResult)
        restClient.post(
            "$baseEndpoint/v0/proxy/ads", headers, body,
            { jsonObject, headers1 ->
                try {
                    val id = headers1?.get("X-Request-Id")?.firstOrNull()
                    val response = PostProductAdsResponse.fromJson(jsonObject, id)
                    if (response != null && response.placements.isNotEmpty()) {
                        Loggers.d("getProducts success")
                        notifySuccess(asyncResult, response)
                    } else {
                        Loggers.d("getProducts failed")
                        notifySuccess(asyncResult, null)
                    }
                } catch (tr: Throwable) {
                    Loggers.d(tr, "getProducts failed")
                    notifyError(asyncResult, tr)
                }
            },
            {
                Loggers.d(it, "getProducts failed")
                notifyError(asyncResult, it)
            }
        )
    }

    /**
     * Sends no search text, category or product list, and parses the reply as
     * PostBannerAdsResponse. Empty placements again give a null success result.
     */
    fun getBanners(
        context: Context,
        placementId: Int,
        maxAmount: Int,
        asyncResult: AsyncResult<PostBannerAdsResponse>
    ) {
        runOnMainThread { asyncResult.onStarted() }
        val headers = mutableMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )
        val body: JSONObject
        try {
            body = JSONObject().apply {
                put("marketplace_id", (Minevel.getRmn() as? MinevelRmn)?.marketId)
                put("page_number", 1)
                put(
                    "placements",
                    JSONArray().put(JSONObject().put("placement_id", placementId))
                )
                if (maxAmount > 0) put("max_ads", maxAmount)
                val deviceId = SdkUtils.getSessionId(context)
                put("session_id", "$deviceId")
                put(
                    "customer",
                    JSONObject()
                        .put("customer_id", "$deviceId")
                        .put("device_type", "android")
                )
            }
        } catch (tr: Throwable) {
            notifyError(asyncResult, tr)
            return
        }
        val baseEndpoint = resolveEndpoint(context, asyncResult) ?: return
        Loggers.d("getBanners: %s, %s", body, asyncResult)
        restClient.post(
            "$baseEndpoint/v0/proxy/ads", headers, body,
            { jsonObject, headers1 ->
                try {
                    val id = headers1?.get("X-Request-Id")?.firstOrNull()
                    val response = PostBannerAdsResponse.fromJson(jsonObject, id)
                    if (response != null && response.placements.isNotEmpty()) {
                        Loggers.d("getBanners success")
                        notifySuccess(asyncResult, response)
                    } else {
                        Loggers.d("getBanners failed")
                        notifySuccess(asyncResult, null)
                    }
                } catch (tr: Throwable) {
                    Loggers.d(tr, "getBanners failed")
                    notifyError(asyncResult, tr)
                }
            },
            {
                Loggers.d(it, "getBanners failed")
                notifyError(asyncResult, it)
            }
        )
    }

    /**
     * Unlike the ad methods, this sends no onStarted, accepts a null asyncResult and posts to the
     * event endpoint rather than the ads endpoint. The event object is sent exactly as given.
     */
    @Suppress("UNCHECKED_CAST")
    fun logEvent(context: Context, event: JSONObject, asyncResult: AsyncResult<*>?) {
        val headers = mutableMapOf("Content-Type" to "application/json")
        val baseEndpoint = SdkPreferences(context).rmnConfig?.eventBaseEndpoint
        if (baseEndpoint == null) {
            // A missing event endpoint is reported as InvalidEndpoint followed by onCompleted, and
            // nothing is sent.
            runOnMainThread { notifyLogEventInvalidEndpoint(asyncResult) }
            runOnMainThread { notifyLogEventCompleted(asyncResult) }
            return
        }
        Loggers.d("logEvent: %s", event)
        restClient.post(
            "$baseEndpoint/v0/proxy/events", headers, event,
            { _, _ ->
                Loggers.d("logEvent success: %s", event)
                // The response body is ignored and success always carries null. The cast is needed
                // only because the parameter is star-projected.
                notifySuccess(asyncResult as AsyncResult<Any?>?, null)
            },
            {
                Loggers.d(it, "logEvent failed: %s", event)
                notifyError(asyncResult, it)
            }
        )
    }

    /**
     * A null asyncResult makes this a no-op. onSuccess and onCompleted are queued separately, so a
     * throwing onSuccess cannot stop onCompleted from running.
     */
    private fun <T> notifySuccess(asyncResult: AsyncResult<T>?, result: T?) {
        asyncResult ?: run { return }
        runOnMainThread { asyncResult.onSuccess(result) }
        runOnMainThread { asyncResult.onCompleted() }
    }

    /**
     * Mirrors notifySuccess. The error is mapped and delivered first, and onCompleted follows even
     * if onError throws.
     */
    private fun notifyError(asyncResult: AsyncResult<*>?, tr: Throwable) {
        asyncResult ?: run { return }
        runOnMainThread { tr.onErrorResult(asyncResult) }
        runOnMainThread { asyncResult.onCompletedAfterError() }
    }

    // Runs directly when already on the main thread, otherwise posts to it.
    private fun runOnMainThread(runnable: Runnable) {
        // Each runnable is wrapped so that an exception is logged instead of propagating into the
        // main looper or into the caller's thread.
        val runnable1 = Runnable { runnable.runSafely() }
        // Identity comparison of loopers. When called from a worker thread, myLooper is usually
        // null, so the runnable is posted.
        if (Looper.getMainLooper() === Looper.myLooper()) runnable1.run()
        else mainHandler.post(runnable1)
    }

    private companion object {
        /**
         * Swallows every Throwable, including Errors, and logs it together with the runnable.
         */
        fun Runnable.runSafely() {
            try {
                run()
            } catch (tr: Throwable) {
                Loggers.d(tr, "execute failed: %s", this)
            }
        }

        fun notifyInvalidEndpoint(asyncResult: AsyncResult<*>?) {
            asyncResult?.onError(MinevelError.InvalidEndpoint, null, null)
        }

        fun notifyLogEventInvalidEndpoint(asyncResult: AsyncResult<*>?) {
            asyncResult?.onError(MinevelError.InvalidEndpoint, null, null)
        }

        fun AsyncResult<*>.onCompletedAfterError() {
            onCompleted()
        }

        fun notifyCompleted(asyncResult: AsyncResult<*>?) {
            asyncResult?.onCompleted()
        }

        fun notifyLogEventCompleted(asyncResult: AsyncResult<*>?) {
            asyncResult?.onCompleted()
        }

        /**
         * For an HttpStatusError, the error kind comes from the status code, and the message is
         * the first non-empty value among message, localizedMessage and the response body, falling
         * back to the error's name. For example, an empty message with a body of "bad id" gives
         * "<error name> (bad id)". Any other throwable, or null, becomes Unknown with its raw
         * message.
         */
        private fun Throwable?.onErrorResult(rti: AsyncResult<*>) {
            when {
                this is RestApi.HttpStatusError -> {
                    val error = MinevelError.from(statusCode)
                    var message = message?.takeIf { it.isNotEmpty() }
                        ?: localizedMessage?.takeIf { it.isNotEmpty() }
                        ?: body.takeIf { it.isNotEmpty() }
                        ?: error.name
                    // Trimming removes surrounding whitespace, such as a trailing newline in a
                    // response body, before the text is wrapped in parentheses after the error
                    // name.
                    message = "${error.name} (${message.trim()})"
                    rti.onError(error, message, this)
                }

                else -> rti.onError(MinevelError.Unknown, this?.message, this)
            }
        }
    }
}
