package com.minevel.common.rest

import org.json.JSONObject

interface RestService {

    /**
     * Carries a failure described only by text, with no status code.
     */
    class MessageException(message: String) : Exception(message)
    /**
     * The message joins code and status, e.g. 404 with "Not Found" gives "404 Not Found".
     */
    class HttpException(val code: Int, val status: String) : Exception("$code $status")

    /**
     * A null timeout leaves the request's default in place.
     */
    fun get(
        url: String,
        headers: Map<String, String>?,
        response: (json: JSONObject?, headers: Map<String, String>?) -> Unit,
        error: (error: Throwable) -> Unit,
        /** Specify connection timeout in seconds. */
        connectTimeoutSec: Int? = null,
        /** Specify read timeout in seconds. */
        readTimeoutSec: Int? = null
    )

    fun post(
        url: String,
        headers: Map<String, String>?,
        request: JSONObject?,
        response: (json: JSONObject?, headers: Map<String, String>?) -> Unit,
        error: (error: Throwable) -> Unit,
        /** Specify connection timeout in seconds. */
        connectTimeoutSec: Int? = null,
        /** Specify read timeout in seconds. */
        readTimeoutSec: Int? = null
    )
}
