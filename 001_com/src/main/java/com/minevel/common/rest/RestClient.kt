/*
 * Runs GET and POST calls in the background. get and post only wrap their arguments in a
 * RequestSession and offer it to an unbounded queue. One worker thread, started when the client is
 * built, takes the sessions in arrival order and executes them one at a time. Each session builds
 * an HttpRequest, sends it and turns the outcome into a response or error callback. Callbacks go
 * through dispatchCallback, which runs them on the given executor or, with none, on the worker
 * thread itself.
 */
package com.minevel.common.rest

import android.os.Build
import android.util.Log
import com.minevel.aiqua.sdk.internal.HttpRequest
import com.minevel.common.ssl.SslConfig
import java.io.IOException
import java.net.MalformedURLException
import java.security.cert.CertPathValidatorException
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONException
import org.json.JSONObject

class RestClient(private val callbackExecutor: Executor? = null) : RestApi {

    /**
     * Declared before workerThread because that thread starts during construction and takes from
     * this queue at once.
     */
    private val requestQueue = LinkedBlockingQueue<RequestSession>()
    /**
     * take blocks while the queue is empty. Any Throwable escaping execute, such as a failure
     * inside send, is logged and passed to that session's error callback, so the loop moves on to
     * the next session.
     */
    private val workerThread = Thread {
        run {
            var session = requestQueue.take()
            while (session != null) {
                try {
                    Log.d(
                        logTag,
                        "Making request: ${session.method} ${session.url}"
                    )
                    session.execute()
                } catch (ex: Throwable) {
                    Log.e(
                        logTag,
                        "Failed to request: ${session.method} ${session.url}",
                        ex
                    )
                    val failed = session
                    dispatchCallback { failed.error(ex) }
                }
                Log.d(logTag, "Taking next session...")
                session = requestQueue.take()
            }
        }
    }.apply {
        name = logTag
        start()
    }

    override fun get(
        url: String,
        headers: Map<String, String>?,
        response: (JSONObject?, Map<String, List<String>>) -> Unit,
        error: (Throwable) -> Unit,
        connectTimeoutSec: Int?,
        readTimeoutSec: Int?
    ) {
        // offer on an unbounded LinkedBlockingQueue does not reject, so the call returns at once.
        // The null body is what makes execute build a GET.
        requestQueue.offer(
            RequestSession(
                "GET",
                url,
                headers,
                null,
                response,
                error,
                connectTimeoutSec,
                readTimeoutSec
            )
        )
    }

    override fun post(
        url: String,
        headers: Map<String, String>?,
        request: JSONObject?,
        response: (JSONObject?, Map<String, List<String>>) -> Unit,
        error: (Throwable) -> Unit,
        connectTimeoutSec: Int?,
        readTimeoutSec: Int?
    ) {
        requestQueue.offer(
            RequestSession(
                "POST",
                url,
                headers,
                request,
                response,
                error,
                connectTimeoutSec,
                readTimeoutSec
            )
        )
    }

    /**
     * With an executor, only the hand-off is guarded here, and cb runs on the executor's thread.
     * Without one, cb runs inline on the worker thread, and any exception it throws is logged here
     * so the worker keeps going.
     */
    private fun dispatchCallback(cb: () -> Unit) {
        try {
            if (callbackExecutor != null) {
                callbackExecutor.execute { cb() }
            } else {
                cb()
            }
        } catch (ex: Throwable) {
            Log.e(logTag, "Failed to dispatch result.", ex)
        }
    }

    /**
     * An inner class, so execute and the retry path can reach the client's dispatchCallback.
     */
    private inner class RequestSession(
        val method: String,
        val url: String,
        private val headers: Map<String, String>?,
        private val request: JSONObject?,
        val response: (JSONObject?, Map<String, List<String>>) -> Unit,
        val error: (Throwable) -> Unit,
        private val connectTimeoutSec: Int?,
        private val readTimeoutSec: Int?
    ) {

        /**
         * One-shot guard, set before retrying, so each session retries with a new socket factory
         * at most once.
         */
        private var retried = false

        fun execute(retryReq: HttpRequest? = null) {
            // Prepare request; timeouts and headers are applied to retried requests as well
            val finalReq = retryReq ?: (if (request == null) HttpRequest.get(url) else HttpRequest.post(
                url,
                request
            ).putHeader("Content-Type", "application/json"))
            if (connectTimeoutSec != null) {
                finalReq.connectTimeout = connectTimeoutSec
            }
            if (readTimeoutSec != null) {
                finalReq.readTimeout = readTimeoutSec
            }
            headers?.forEach {
                finalReq.putHeader(it.key, it.value)
            }
            // Send request
            val res = finalReq.send()

            // Parse response
            when (res.responseCode) {
                -1 -> {
                    // Under code -1 the response text is matched against exception names: for
                    // example "IOException" becomes a new IOException, and a name errorFromName
                    // does not know becomes UnknownResponseError.
                    val ex = errorFromName(res.responseText)
                    if (ex != null) {
                        if (!retryOnCertError(ex, finalReq)) {
                            dispatchCallback { error(ex) }
                        }
                    } else {
                        Log.e(logTag, "Unknown error: ${res.responseText}")
                        dispatchCallback { error(RestApi.UnknownResponseError(res.responseText)) }
                    }
                }
                200 -> {
                    // OK
                    val resTxt = res.responseText
                    if (resTxt.isNullOrBlank()) {
                        dispatchCallback { response(null, res.responseHeaders) }
                    } else {
                        // A 200 body is first matched against the same names, so a body of exactly
                        // "IOException" is delivered as an error. Blank text gives response(null,
                        // headers), and anything else must parse as a JSON object.
                        errorFromName(resTxt)?.let {
                            dispatchCallback { error(it) }
                        } ?: try {
                            val resJson = JSONObject(resTxt)
                            dispatchCallback { response(resJson, res.responseHeaders) }
                        } catch (ex: JSONException) {
                            Log.e(logTag, "Invalid JSON response: ${res.responseText}")
                            dispatchCallback { error(ex) }
                        }
                    }
                }
                else -> {
                    // Only 200 counts as success here; a 204 or a 404, for example, arrives as
                    // HttpStatusError carrying that code and text.
                    Log.e(logTag, "Unexpected HTTP status: ${res.responseCode} ${res.responseText}")
                    dispatchCallback {
                        error(
                            RestApi.HttpStatusError(
                                res.responseCode,
                                res.responseText
                            )
                        )
                    }
                }
            }
        }

        /**
         * Matches the exact string only, and the created exceptions carry no message or cause.
         */
        private fun errorFromName(responseText: String?): Throwable? {
            return when (responseText) {
                "OutOfMemoryError" -> OutOfMemoryError()
                "MalformedURLException" -> MalformedURLException()
                "CertPathValidatorException" -> CertPathValidatorException()
                "IOException" -> IOException()
                else -> null
            }
        }

        private fun retryOnCertError(ex: Throwable, req: HttpRequest): Boolean {
            // Applies only on API level 25 or lower, for a CertPathValidatorException, before any
            // earlier retry. The same request object gets a socket factory from SslConfig and is
            // re-sent by a nested execute call. Returning true means that nested call already
            // delivered the outcome, so the caller dispatches nothing. If the retry fails the same
            // way, retried is already true and that error is dispatched.
            if (Build.VERSION.SDK_INT <= 25 && ex is CertPathValidatorException && !retried) {
                retried = true
                req.sslSocketFactory = SslConfig.createSslSocketFactory()
                execute(req)
                return true
            }
            return false
        }
    }

    companion object {
        /**
         * Serves as both the log tag and the worker thread's name.
         */
        private val logTag = RestApi::class.simpleName
    }
}
