/*
 * Builds recommendation request URLs under baseUrl and appId and sends them as GET requests
 * through the injected RESTClient. Each public method rejects an empty scenario id, then builds a
 * path URL and checks its syntax with java.net.URL. It then adds the shared uid and agent query
 * parameters from buildBaseUri, followed by its own parameters. The scenario recommendation call
 * reports through AsyncResult, framed by onStarted and onCompleted. The tag and product calls
 * decode the JSON into TagsResponse or ProductsResponse and pass it to optional onSuccess and
 * onError lambdas; no state changes between calls.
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
import com.minevel.common.rest.RESTClient
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import java.io.StringReader
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

internal class RecommendationRemoteService(
    private val baseUrl: String,
    private val appId: String,
    private val userId: Long,
    private val restClient: RESTClient,
): RecommendationService {

    /**
     * Errors given to the lambda-based methods: InvalidRequestError before any request is sent
     * (empty id or malformed URL), ResponseDecodeError after a reply fails to decode; being
     * objects, the same instance is reused on every failure.
     */
    sealed class RecommendationException: Exception() {
        object InvalidRequestError: RecommendationException()
        object ResponseDecodeError: RecommendationException()
    }

    companion object {
        /**
         * Any of these characters, or any non-ASCII one, makes encodePathSegment encode the whole
         * segment; a segment without them, such as "shoes-42", passes through unchanged.
         */
        private val reservedChars = setOf(':', '/', '?', '#', '[', ']', '@', ' ', '\\')
    }

    /**
     * Adds nothing of its own; validation, URL building and all AsyncResult callbacks happen in
     * requestScenarioRecommendation.
     */
    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        productId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject>
    ) {
        requestScenarioRecommendation(scenarioId, productId, queryParameters, asyncResult)
    }

    /**
     * Callback order is onStarted, then onError or onSuccess, then onCompleted. The finally block
     * calls onCompleted only when the request was never queued; otherwise the RESTClient success
     * or failure callback calls it.
     */
    private fun requestScenarioRecommendation(
        scenarioId: String?,
        productId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject>
    ) {
        asyncResult.onStarted()
        // Set once the request is queued; its callbacks then end with onCompleted.
        var sent = false
        try {
            // Covers both null and ""; the return still runs the finally block, so the caller gets
            // onError followed by onCompleted.
            if (scenarioId.isNullOrEmpty()) {
                Loggers.e("invalid scenarioId")
                asyncResult.onError(MinevelError.InvalidParameters)
                return
            }
            val url = "$baseUrl/api/v1.0/app/$appId/scenarios/$scenarioId/recommendation"
            try {
                // The URL object is discarded; it only checks syntax. For example, a baseUrl with
                // no scheme throws MalformedURLException here and ends the call with
                // InvalidParameters.
                URL(url)
            } catch (e: MalformedURLException) {
                Loggers.e(e, "Error fetching recommendation")
                asyncResult.onError(MinevelError.InvalidParameters)
                return
            }

            //Provide product id if provided
            val uriBuilder = buildBaseUri(url)
            // Only null is skipped, so an empty productId still adds product_id= after uid and
            // agent.
            productId?.let {
                uriBuilder.appendQueryParameter("product_id", productId)
            }
            // For example, {"num": 5} becomes {"num_items": 5}. optInt falls back to 0 when "num"
            // can't be read as a number.
            if (queryParameters != null && queryParameters.has("num")) {
                // Renames "num" to "num_items". This also mutates the caller's object.
                queryParameters.put("num_items", queryParameters.optInt("num", 0))
                queryParameters.remove("num")
            }
            // The caller's remaining keys are added after uid, agent and product_id.
            val urlString =
                omitNullParameters(queryParameters, uriBuilder).toString()
            Loggers.d("Recommendation URL: $urlString")
            // No headers are passed, and the success lambda forwards the JSONObject without
            // decoding it.
            restClient.get(
                urlString,
                null,
                { response, _ ->
                    asyncResult.onSuccess(response)
                    asyncResult.onCompleted()
                },
                { throwable ->
                    Loggers.e("Recommendation: Invalid scenarioId or query params")
                    // HTTP failures map the status code through MinevelError.from and pass the
                    // status text. Any other throwable is reported as InvalidParameters with its
                    // message.
                    if (throwable is RESTClient.HTTPStatusError) {
                        asyncResult.onError(
                            MinevelError.from(throwable.code),
                            throwable.status,
                            throwable
                        )
                    } else {
                        asyncResult.onError(
                            MinevelError.InvalidParameters,
                            throwable.message,
                            throwable
                        )
                    }
                    asyncResult.onCompleted()
                }
            )
            // Reached only if restClient.get returns normally; if it throws, finally still sends
            // onCompleted and the exception propagates to the caller.
            sent = true
        } finally {
            if (!sent) asyncResult.onCompleted()
        }
    }

    /**
     * Appends the non-null entries of [queryParameters] to [uriBuilder] as query parameters
     *
     * @param queryParameters   Query parameters in json format
     * @param uriBuilder        Recommendation request URI builder
     */
    private fun omitNullParameters(
        queryParameters: JSONObject?,
        uriBuilder: Uri.Builder
    ): Uri.Builder {
        // Values are added with toString, so nested JSON shows up as its JSON text. For example,
        // {"num_items":5,"cat":null} adds only num_items=5. A failing key is logged and skipped
        // without dropping the others, and a null object leaves the builder unchanged.
        queryParameters?.let {
            it.keys().forEach { paramKey ->
                try {
                    val paramValue: Any = it.get(paramKey)
                    if (paramValue != JSONObject.NULL) {
                        uriBuilder.appendQueryParameter(paramKey, paramValue.toString())
                    }
                } catch (e: Exception) {
                    Loggers.e(e, "Error constructing query parameter for $paramKey")
                }
            }
        }
        return uriBuilder
    }

    /**
     * Comma-joins with no trailing separator: ["a","b","c"] gives "a,b,c", and an empty list gives
     * "". appendQueryParameter later percent-encodes the result, commas included.
     */
    private fun joinValues(array: ArrayList<String>): String {
        val builder = StringBuilder()
        array.forEachIndexed { index, item ->
            builder.append(item)
            if (index != array.lastIndex) {
                builder.append(",")
            }
        }
        return builder.toString()
    }

    /**
     * Encode a single path segment (avoids touching protocol or host).
     * Encodes the whole segment when it holds a reserved or non-ASCII char.
     */
    private fun encodePathSegment(segment: String): String {
        // Fast-path: if no reserved and no non-ASCII chars, return as-is
        for (ch in segment) {
            // Example: "a:b c" hits ':' and space, so it is encoded to "a:b%20c". ':' is in the
            // allowed set and stays literal; space, '/', '?', '#', '[', ']' and '\\' are escaped,
            // and "café" becomes "caf%C3%A9" through UTF-8.
            if (ch in reservedChars || ch.code > 0x7F) {
                // Fall back to Uri.encode with a safe set of allowed chars
                // Uri.encode(uri, allowed): chars in allowed are NOT encoded.
                return Uri.encode(
                    segment,
                    /* allowed = */ "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
                            "0123456789-._~!\$&'()*+,;=:@"
                )
            }
        }
        // Nothing needed encoding, so the segment is returned exactly as given.
        return segment
    }

    /**
     * Base Uri builder with the uid and agent query parameters.
     */
    private fun buildBaseUri(url: String): Uri.Builder =
        Uri.parse(url)
            .buildUpon()
            .appendQueryParameter("uid", userId.toString())
            .appendQueryParameter("agent", "android")

    override fun popularTags(
        scenarioId: String,
        request: PopularTagsRequest,
        onSuccess: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        // Fails synchronously through onError, before any URL is built or request sent.
        if (scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }

        // This path has no "app/" segment, unlike the scenario recommendation URL, and scenarioId
        // is inserted without encoding.
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/tags"
        try {
            URL(url) // throws MalformedURLException if invalid
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }

        // Query order is uid, agent, num_items; for example, numOfReturn 10 adds num_items=10.
        val uri = buildBaseUri(url)
            .appendQueryParameter("num_items", request.numOfReturn.toString())
            .toString()
        Loggers.d("Popular tags recommendation URL: $uri")

        restClient.get(
            uri,
            null,
            { response, _ ->
                try {
                    // The JSONObject is turned back into text so deserialize can read it, and the
                    // cast is needed because deserialize is not typed by the KClass. An exception
                    // thrown inside onSuccess itself is also caught here and reported as
                    // ResponseDecodeError.
                    @Suppress("UNCHECKED_CAST")
                    val tagResponse =
                        StringReader(response.toString())
                            .deserialize(TagsResponse::class) as TagsResponse
                    onSuccess?.invoke(tagResponse)
                } catch (e: Exception) {
                    onError?.invoke(RecommendationException.ResponseDecodeError)
                    Loggers.e("Recommendation response decoding error: ${e.message}")
                }
            },
            { t ->
                onError?.invoke(t)
                // Request failures reach onError unchanged, unlike the scenario path, which maps
                // them to MinevelError.
                Loggers.e("Recommendation request error: ${t.message}")
            }
        )
    }

    /**
     * Builds a /user/tags URL and returns tags decoded from the reply, in the same way as
     * popularTags.
     */
    override fun userToTags(
        scenarioId: String,
        request: UserToTagsRequest,
        onSuccess: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        if (scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }

        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/user/tags"
        try {
            URL(url) // throws MalformedURLException if invalid
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }

        // user_id comes from the request, while uid is always the constructor's userId, so the two
        // can differ.
        val uri = buildBaseUri(url)
            .appendQueryParameter("user_id", request.userId)
            .appendQueryParameter("num_items", request.numOfReturn.toString())
            .toString()
        Loggers.d("User to tags recommendation URL: $uri")

        restClient.get(
            uri,
            null,
            { response, _ ->
                try {
                    // Logs the full raw response body before decoding.
                    Loggers.d(response.toString())
                    @Suppress("UNCHECKED_CAST")
                    val tagResponse =
                        StringReader(response.toString())
                            .deserialize(TagsResponse::class) as TagsResponse
                    onSuccess?.invoke(tagResponse)
                } catch (e: Exception) {
                    onError?.invoke(RecommendationException.ResponseDecodeError)
                    Loggers.e("Recommendation response decoding error: ${e.message}")
                }
            },
            { t ->
                onError?.invoke(t)
                Loggers.e("Recommendation request error: ${t.message}")
            }
        )
    }

    override fun productToTags(
        scenarioId: String,
        request: ProductToTagsRequest,
        onSuccess: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        // Both ids are checked before the URL is built, and either empty value ends the call with
        // InvalidRequestError.
        val productId = request.productId
        if (scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }
        if (productId.isEmpty()) {
            Loggers.e("ProductId is empty")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }

        // Only productId is path-encoded here; for example, "a/b" becomes "a%2Fb" so it stays a
        // single segment.
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/p/${encodePathSegment(productId)}/tags"
        try {
            URL(url) // validate
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }

        val uri = buildBaseUri(url)
            .appendQueryParameter("num_items", request.numOfReturn.toString())
            .toString()
        Loggers.d("Product to tags recommendation URL: $uri")

        restClient.get(
            uri,
            null,
            { response, _ ->
                try {
                    @Suppress("UNCHECKED_CAST")
                    val result =
                        StringReader(response.toString())
                            .deserialize(TagsResponse::class) as TagsResponse
                    onSuccess?.invoke(result)
                } catch (e: Exception) {
                    onError?.invoke(RecommendationException.ResponseDecodeError)
                    Loggers.e("Recommendation response decoding error: ${e.message}")
                }
            },
            { t ->
                onError?.invoke(t)
                Loggers.e("Recommendation request error: ${t.message}")
            }
        )
    }

    /**
     * Holds this instance's monitor only while the method body runs. Calls from other threads to
     * this method queue behind it, but the other methods on this class don't take the lock.
     */
    @Synchronized
    override fun tagToTags(
        scenarioId: String,
        request: TagToTagsRequest,
        onSuccess: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        if (scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }

        // Tag is a path segment -> encode once
        val encodedTag = encodePathSegment(request.tagName)
        // Unlike productToTags, there is no empty check on the tag name, so "" produces
        // ".../t//tags" before validation.
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/t/$encodedTag/tags"
        try {
            URL(url) // validate
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }

        // Same query order as the other tag calls: uid, agent, num_items.
        val uri = buildBaseUri(url)
            .appendQueryParameter("num_items", request.numOfReturn.toString())
            .toString()
        Loggers.d("Tag to tags recommendation URL: $uri")

        restClient.get(
            uri,
            null,
            { response, _ ->
                try {
                    @Suppress("UNCHECKED_CAST")
                    val tagResponse =
                        StringReader(response.toString())
                            .deserialize(TagsResponse::class) as TagsResponse
                    onSuccess?.invoke(tagResponse)
                } catch (e: Exception) {
                    onError?.invoke(RecommendationException.ResponseDecodeError)
                    Loggers.e("Recommendation response decoding error: ${e.message}")
                }
            },
            { t ->
                onError?.invoke(t)
                Loggers.e("Recommendation request error: ${t.message}")
            }
        )
    }

    /**
     * Pages through products matching all of request.tags and sets hasNextPage on the decoded
     * ProductsResponse before handing it to onSuccess.
     */
    override fun tagsToProducts(
        scenarioId: String,
        request: TagsToProductsRequest,
        onSuccess: ((ProductsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        if (scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }

        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/products"
        try {
            URL(url) // validate
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidRequestError)
            return
        }

        // Parameters follow uid and agent in this order: num_items, tags, page_num, seed. The seed
        // is sent as text, so the server gets the same value on each page request.
        val uri = buildBaseUri(url)
            .appendQueryParameter("num_items", request.numOfReturn.toString())
            .appendQueryParameter("tags", joinValues(request.tags))
            .appendQueryParameter("page_num", request.requestedPage.toString())
            .appendQueryParameter("seed", request.seed.toString())
            .toString()
        Loggers.d("Tag to products recommendation URL: $uri")

        restClient.get(
            uri,
            null,
            { response, _ ->
                try {
                    @Suppress("UNCHECKED_CAST")
                    val productsResponse =
                        StringReader(response.toString())
                            .deserialize(ProductsResponse::class) as ProductsResponse
                    // requestedPage counts from zero. With numOfReturn 10 and totalItem 25, page 0
                    // gives 10 < 25 and page 1 gives 20 < 25, so both have a next page; page 2
                    // gives 30 < 25, which is false.
                    val hasNextPage =
                        (request.requestedPage + 1) * request.numOfReturn < productsResponse.totalItem
                    // Set on the decoded object after deserialization, so its value comes from
                    // this client-side calculation, not from the server's JSON.
                    productsResponse.hasNextPage = hasNextPage
                    onSuccess?.invoke(productsResponse)
                } catch (e: Exception) {
                    onError?.invoke(RecommendationException.ResponseDecodeError)
                    Loggers.e("Recommendation response decoding error: ${e.message}")
                }
            },
            { t ->
                onError?.invoke(t)
                Loggers.e("Recommendation request error: ${t.message}")
            }
        )
    }
}
