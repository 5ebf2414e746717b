/*
 * Declares an asynchronous JSON HTTP client for GET and POST. Each request reports through a
 * success callback with the parsed body and the response headers, or through an error callback
 * with a Throwable, such as one of the two nested exceptions.
 */
package com.minevel.common.rest

import org.json.JSONObject

/** Asynchronous JSON HTTP client: each request reports through success (body, headers) or error. */
interface RESTClient {
    /**
     * Timeouts are in seconds, and null leaves them to the implementation.
     */
    fun get(
        url: String,
        headers: Map<String, String>?,
        success: (JSONObject?, Map<String, List<String>>?) -> Unit,
        error: (Throwable) -> Unit,
        connectTimeoutSec: Int? = null,
        readTimeoutSec: Int? = null,
    )

    fun post(
        url: String,
        headers: Map<String, String>?,
        request: JSONObject?,
        success: (JSONObject?, Map<String, List<String>>?) -> Unit,
        error: (Throwable) -> Unit,
        connectTimeoutSec: Int? = null,
        readTimeoutSec: Int? = null,
    )

    class UnknownError(message: String?) : Exception(message)

    /**
     * The message joins both parts, so code 404 with status "Not Found" reads "404 Not Found".
     */
    class HTTPStatusError(val code: Int, val status: String) : Exception("$code $status")
}
