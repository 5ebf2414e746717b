/*
 * Declares the contract for the two HTTP calls, GET and POST, and the two errors they report. Each
 * call hands back a parsed JSON body and the response headers, or a Throwable.
 */
package com.minevel.common.rest

import org.json.JSONObject

internal interface RestApi {

    fun get(
        url: String,
        headers: Map<String, String>?,
        response: (JSONObject?, Map<String, List<String>>) -> Unit,
        error: (Throwable) -> Unit,
        connectTimeoutSec: Int? = null,
        readTimeoutSec: Int? = null
    )

    fun post(
        url: String,
        headers: Map<String, String>?,
        request: JSONObject?,
        response: (JSONObject?, Map<String, List<String>>) -> Unit,
        error: (Throwable) -> Unit,
        connectTimeoutSec: Int? = null,
        readTimeoutSec: Int? = null
    )

    /**
     * Its message joins the two values, so code 404 with status "Not Found" reads "404 Not Found".
     */
    class HttpStatusError(val code: Int, val status: String): Exception("$code $status")

    class UnknownResponseError(message: String): Exception(message)
}
