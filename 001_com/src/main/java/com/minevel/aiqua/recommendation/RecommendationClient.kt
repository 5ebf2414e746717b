/*
 * Builds GET requests against a recommendation REST service and returns the results through
 * callbacks. Each public method checks its scenario id and builds a path from baseUrl, appId and
 * the scenario. It checks that path with java.net.URL, appends query parameters with Uri.Builder
 * and passes the finished URL to RestApi.get. getRecommendationWithScenarioId reports through an
 * AsyncResult, calling onStarted first and onCompleted last, and passes the raw JSONObject to
 * onSuccess. The tag and product methods instead deserialize the body into TagsResponse or
 * ProductsResponse and call optional onSuccess/onError lambdas. All public methods except
 * fetchProducts are @Synchronized on the client, so the lock is held while a URL is built and
 * handed to restClient.get.
 */
package com.minevel.aiqua.recommendation

import android.net.Uri
import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.PopularTagsRequest
import com.minevel.aiqua.api.request.ProductToTagsRequest
import com.minevel.aiqua.api.request.TagToTagsRequest
import com.minevel.aiqua.api.request.TagsToProductsRequest
import com.minevel.aiqua.api.request.UserToTagsRequest
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.json.deserialization.deserialize
import com.minevel.common.rest.RestApi
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import org.json.JSONObject
import java.io.StringReader
import java.net.MalformedURLException
import java.net.URL

/**
 * userId is the client's own user and is always sent as the "uid" query parameter by
 * getRecommendationWithScenarioId and fetchTagsForUser; restClient carries every request and its
 * callbacks.
 */
class RecommendationClient(
        private val baseUrl: String,
        private val appId: String,
        private val userId: Long,
        private val restClient: RestApi
) : RecommendationService {

    /**
     * Both cases are singleton objects, so every failure of a kind passes the same instance to
     * onError and callers can match with `is` or identity; their stack trace is captured once,
     * when each object is first created.
     */
    sealed class RecommendationException : Exception() {
        object InvalidRequestException : RecommendationException()
        object ResponseDecodingException : RecommendationException()
    }

    /**
     * Produces a comma-separated list with no trailing separator, e.g. ["red","blue","green"]
     * gives "red,blue,green" and a one-element list gives just that tag.
     */
    private fun joinTags(array: ArrayList<String>) : String {
        val builder = StringBuilder()
        array.forEachIndexed { index, tag ->
            builder.append(tag)
            // The comma is skipped after the last index only, so separators appear only between
            // elements.
            if(index != array.lastIndex) {
                builder.append(",")
            }
        }
        return builder.toString()
    }

    @Synchronized
    override fun getRecommendationWithScenarioId(scenarioId: String?, productId: String?, queryParameters: JSONObject?, asyncResult: AsyncResult<JSONObject>) {
        // onStarted comes before any validation, so even a rejected call sees onStarted, then
        // onError, then onCompleted from the finally block.
        asyncResult.onStarted()
        // Set once the request is queued; its callbacks then end with onCompleted.
        var sent = false
        try {
            // A null or empty scenarioId is rejected with InvalidParameters before any URL is
            // built.
            if (scenarioId.isNullOrEmpty()) {
                Loggers.e("invalid scenarioId")
                asyncResult.onError(MinevelError.InvalidParameters)
                return
            }
            val url = "$baseUrl/api/v1.0/app/$appId/scenarios/$scenarioId/recommendation"
            try {
                // The URL object is built only to test the string and is discarded; a baseUrl with
                // no recognised protocol makes the constructor throw MalformedURLException, which
                // is reported as InvalidParameters.
                URL(url)
            } catch (e: MalformedURLException) {
                Loggers.e(e, "Error fetching recommendation")
                asyncResult.onError(MinevelError.InvalidParameters)
                return
            }

            // uid is appended first, so it always precedes productId and the caller's parameters
            // in the query string.
            val uriBuilder = Uri.parse(url).buildUpon()
                    .appendQueryParameter("uid", userId.toString())
            // Only a null productId is omitted; any non-null value, including an empty one, is
            // sent as product_id.
            if (productId != null) {
                uriBuilder.appendQueryParameter("product_id", productId)
            }

            // "num" is sent as "num_items"
            if (queryParameters != null && queryParameters.has("num")) {
                // This mutates the caller's JSONObject, so "num" is gone from it after the call;
                // optInt gives 0 for a non-numeric value, and an existing "num_items" is
                // overwritten, e.g. {"num":5,"num_items":9} becomes {"num_items":5}.
                queryParameters.put("num_items", queryParameters.optInt("num"))
                queryParameters.remove("num")
            }
            // Every remaining key of queryParameters is appended after uid and product_id, with
            // JSON nulls dropped.
            val requestUrl = omitNullParameters(queryParameters, uriBuilder).toString()
            Loggers.d("Recommendation URL: $requestUrl")
            // No cookies are sent; on success the JSONObject is passed to the caller untouched,
            // followed by onCompleted.
            restClient.get(
                    requestUrl,
                    null, { json, _ ->
                asyncResult.onSuccess(json)
                asyncResult.onCompleted()
            }, {
                // The same message is logged for every failure, whether it comes from the HTTP
                // status or from elsewhere.
                Loggers.e("Recommendation: Invalid scenarioId or query params")
                if (it is RestApi.HTTPError) {
                    // HTTP failures map their status code to an MinevelError. Any other failure is
                    // reported as InvalidParameters with its message.
                    asyncResult.onError(MinevelError.from(it.statusCode()), it.description(), it)
                } else {
                    asyncResult.onError(MinevelError.InvalidParameters, it.message, it)
                }
                asyncResult.onCompleted()
            }
            )
            // sent becomes true only if restClient.get returns without throwing; from then on the
            // success or failure callback is responsible for onCompleted, so it is not called
            // twice.
            sent = true
        } finally {
            // The early returns, and a request that could not be queued, end here with onCompleted.
            if (!sent) asyncResult.onCompleted()
        }
    }

    /**
     * Appends each key of queryParameters to uriBuilder and returns that same builder instance; a
     * null object leaves the builder unchanged. Values go through toString, so numbers and
     * booleans are sent as text and nested objects or arrays as JSON text. A key whose lookup or
     * append throws is logged and skipped, and the loop continues with the next key.
     */
    @Suppress("NestedBlockDepth")
    internal fun omitNullParameters(queryParameters: JSONObject?, uriBuilder: Uri.Builder): Uri.Builder {
        queryParameters?.also {
            its@ for (key in queryParameters.keys()) {
                try {
                    val value = queryParameters.get(key)
                    // Skips keys whose value is the JSONObject.NULL sentinel, e.g.
                    // {"color":"red","size":JSONObject.NULL} adds only color=red.
                    if (value == JSONObject.NULL) {
                        continue@its
                    }

                    uriBuilder.appendQueryParameter(key, value.toString())
                } catch (e: Exception) {
                    Loggers.e(e, "Error constructing query parameter for $key")
                }
            }
            return uriBuilder
        }
        return uriBuilder
    }

    @Synchronized
    override fun fetchPopularTags(scenarioId: String,
                                  request: PopularTagsRequest,
                                  onSuccess: ((TagsResponse) -> Unit)?,
                                  onError: ((Throwable) -> Unit)?) {

        // Unlike the AsyncResult method, these callback methods have no start or completion
        // events, and a null onError means a rejected request is only logged.
        if(scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/tags"
        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }

        val uriBuilder = Uri.parse(url).buildUpon()
        // Only the requested item count is sent; the scenario in the path selects the tags.
        uriBuilder.appendQueryParameter("num_items", request.numOfReturn.toString())
        val requestUrl = uriBuilder.toString()
        Loggers.d("Popular tags recommendation URL: $requestUrl")
        // The failure lambda forwards the throwable from RestApi unchanged, while the success
        // lambda turns any exception into ResponseDecodingException.
        restClient.get(
                url = requestUrl,
                cookies = null,
                success = { json, _ ->
                    try {
                        val jsonString = json.toString()
                        // The JSONObject is turned back into text so the shared deserializer can
                        // read it; an exception thrown here or inside onSuccess itself is reported
                        // as ResponseDecodingException, and only its message is logged.
                        val response = deserialize(StringReader(jsonString), TagsResponse::class)
                        onSuccess?.invoke(response)
                    } catch (e: Exception) {
                        onError?.invoke(RecommendationException.ResponseDecodingException)
                        Loggers.e("Recommendation response decoding error: ${e.message}")
                    }
                },
                failure = {
                    onError?.invoke(it)
                    Loggers.e("Recommendation request error: ${it.message}")
                })
    }

    @Synchronized
    override fun fetchTagsForUser(scenarioId: String,
                                  request: UserToTagsRequest,
                                  onSuccess: ((TagsResponse) -> Unit)?,
                                  onError: ((Throwable) -> Unit)?) {

        if(scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/user/tags"
        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }

        val uriBuilder = Uri.parse(url).buildUpon()
        // Two user ids are sent: request.userId as user_id and the client's own userId as uid.
        uriBuilder.appendQueryParameter("user_id", request.userId)
        uriBuilder.appendQueryParameter("uid", userId.toString())
        uriBuilder.appendQueryParameter("num_items", request.numOfReturn.toString())
        val requestUrl = uriBuilder.toString()
        Loggers.d("User to tags recommendation URL: $requestUrl")
        restClient.get(
                url = requestUrl,
                cookies = null,
                success = { json, _ ->
                    try {
                        // The whole response body is written to the debug log before it is
                        // decoded.
                        Loggers.d(json.toString())
                        val jsonString = json.toString()
                        val response = deserialize(StringReader(jsonString), TagsResponse::class)
                        onSuccess?.invoke(response)
                    } catch (e: Exception) {
                        onError?.invoke(RecommendationException.ResponseDecodingException)
                        Loggers.e("Recommendation response decoding error: ${e.message}")
                    }
                },
                failure = {
                    onError?.invoke(it)
                    Loggers.e("Recommendation request error: ${it.message}")
                })
    }


    @Synchronized
    override fun fetchTagsForProduct(scenarioId: String,
                                     request: ProductToTagsRequest,
                                     onSuccess: ((TagsResponse) -> Unit)?,
                                     onError: ((Throwable) -> Unit)?) {

        val productId = request.productId
        if(scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }
        // Both the scenario and the product id must be non-empty, because each becomes a path
        // segment.
        if(productId.isEmpty()) {
            Loggers.e("ProductId is empty")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }
        // productId is placed into the path exactly as given, so the caller must escape it; for
        // example, a "/" inside it would add an extra path segment.
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/p/${request.productId}/tags"
        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }

        val uriBuilder = Uri.parse(url).buildUpon()
        uriBuilder.appendQueryParameter("num_items", request.numOfReturn.toString())
        val requestUrl = uriBuilder.toString()
        Loggers.d("Product to tags recommendation URL: $requestUrl")
        restClient.get(
                url = requestUrl,
                cookies = null,
                success = { json, _ ->
                    try {
                        val jsonString = json.toString()
                        val response = deserialize(StringReader(jsonString), TagsResponse::class)
                        onSuccess?.invoke(response)
                    } catch (e: Exception) {
                        onError?.invoke(RecommendationException.ResponseDecodingException)
                        Loggers.e("Recommendation response decoding error: ${e.message}")
                    }
                },
                failure = {
                    onError?.invoke(it)
                    Loggers.e("Recommendation request error: ${it.message}")
                })
    }

    @Synchronized
    override fun fetchTagsForTag(scenarioId: String,
                                 request: TagToTagsRequest,
                                 onSuccess: ((TagsResponse) -> Unit)?,
                                 onError: ((Throwable) -> Unit)?) {

        if(scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }
        // tagName is inserted into the path as given, like productId in fetchTagsForProduct, and
        // is not checked for emptiness.
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/t/${request.tagName}/tags"
        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }

        val uriBuilder = Uri.parse(url).buildUpon()
        uriBuilder.appendQueryParameter("num_items", request.numOfReturn.toString())
        val requestUrl = uriBuilder.toString()
        Loggers.d("Tag to tags recommendation URL: $requestUrl")
        restClient.get(
                url = requestUrl,
                cookies = null,
                success = { json, _ ->
                    try {
                        val jsonString = json.toString()
                        val response = deserialize(StringReader(jsonString), TagsResponse::class)
                        onSuccess?.invoke(response)
                    } catch (e: Exception) {
                        onError?.invoke(RecommendationException.ResponseDecodingException)
                        Loggers.e("Recommendation response decoding error: ${e.message}")
                    }
                },
                failure = {
                    onError?.invoke(it)
                    Loggers.e("Recommendation request error: ${it.message}")
                })
    }

    override fun fetchProducts(scenarioId: String,
                               request: TagsToProductsRequest,
                               onSuccess: ((ProductsResponse) -> Unit)?,
                               onError: ((Throwable) -> Unit)?) {

        if(scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/products"
        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidRequestException)
            return
        }

        val uriBuilder = Uri.parse(url).buildUpon()
        uriBuilder.appendQueryParameter("num_items", request.numOfReturn.toString())
        // The tags are joined with commas into one parameter, which Uri.Builder encodes, e.g.
        // ["red","blue"] becomes tags=red%2Cblue.
        uriBuilder.appendQueryParameter("tags", joinTags(request.tags))
        uriBuilder.appendQueryParameter("page_num", request.requestedPage.toString())
        // A negative seed means no seed, and the parameter is left out; a seed of 0 is still sent.
        if (request.seed >= 0) {
            uriBuilder.appendQueryParameter("seed", request.seed.toString())
        }
        val requestUrl = uriBuilder.toString()
        Loggers.d("Tag to products recommendation URL: $requestUrl")
        restClient.get(
                url = requestUrl,
                cookies = null,
                success = { json, _ ->
                    try {
                        val jsonString = json.toString()
                        val response = deserialize(StringReader(jsonString), ProductsResponse::class)

                        // More items exist beyond the end of the requested page
                        val indexOfLastPage = ((request.requestedPage + 1) * request.numOfReturn)
                        // The flag is computed on the client and overwrites any value from the
                        // body, e.g. requestedPage 1 and numOfReturn 20 give 40, so totalItem 45
                        // yields true and totalItem 40 yields false.
                        response.hasNextPage = indexOfLastPage < response.totalItem

                        onSuccess?.invoke(response)
                    } catch (e: Exception) {
                        onError?.invoke(RecommendationException.ResponseDecodingException)
                        Loggers.e("Recommendation response decoding error: ${e.message}")
                    }
                },
                failure = {
                    onError?.invoke(it)
                    Loggers.e("Recommendation request error: ${it.message}")
                })
    }

}
