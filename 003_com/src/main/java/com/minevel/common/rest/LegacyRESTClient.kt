/*
 * Queues GET and POST calls and performs them one at a time on a single background thread, handing
 * each result to the caller's callbacks. get and post only wrap their arguments in a Session and
 * offer it to a blocking queue. The network thread takes sessions in order and calls send, which
 * builds a Request, reads its result and maps the status code to the response or error callback.
 * Every callback goes through dispatch, which uses the optional executor when one is given and
 * otherwise runs on the network thread. A certificate-path failure on older Android releases gets
 * one retry with a custom socket factory.
 */
package com.minevel.common.rest

import android.os.Build
import android.util.Log
import com.minevel.aiqua.sdk.internal.Request
import com.minevel.common.ssl.CustomCertificateHelper
import java.io.IOException
import java.net.MalformedURLException
import java.security.cert.CertPathValidatorException
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONException
import org.json.JSONObject

class LegacyRESTClient(
    private val callbackExecutor: Executor? = null,
) : RESTClient {
    companion object {
        private val TAG = RESTClient::class.simpleName
    }

    private val queue = LinkedBlockingQueue<Session>()
    /**
     * take() blocks until a session arrives, and a failure in one session is reported to that
     * session without stopping the loop.
     */
    private val networkThread = Thread {
        var session = queue.take()
        while (session != null) {
            try {
                Log.d(TAG, "Making request: ${session.method} ${session.url}")
                session.send()
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to request: ${session.method} ${session.url}", t)
                // The current session is captured before the lambda is queued because session is
                // reassigned on the next take, which could happen before an executor runs the
                // lambda.
                val failed = session
                dispatch {
                    failed.error.invoke(t)
                }
            }
            Log.d(TAG, "Taking next session...")
            session = queue.take()
        }
    }

    /**
     * Starting the thread in init gives each client instance its own worker from construction on,
     * and TAG also names that thread.
     */
    init {
        networkThread.name = TAG
        networkThread.start()
    }

    override fun get(
        url: String,
        headers: Map<String, String>?,
        response: (JSONObject?, Map<String, List<String>>?) -> Unit,
        error: (Throwable) -> Unit,
        connectTimeoutSec: Int?,
        readTimeoutSec: Int?,
    ) {
        // offer on an unbounded LinkedBlockingQueue does not block, so get returns before any
        // callback fires and the request is sent later by the network thread.
        queue.offer(
            Session(
                "GET", url, headers, null,
                response, error, connectTimeoutSec, readTimeoutSec
            )
        )
    }

    override fun post(
        url: String,
        headers: Map<String, String>?,
        request: JSONObject?,
        response: (JSONObject?, Map<String, List<String>>?) -> Unit,
        error: (Throwable) -> Unit,
        connectTimeoutSec: Int?,
        readTimeoutSec: Int?,
    ) {
        queue.offer(
            Session(
                "POST", url, headers, request,
                response, error, connectTimeoutSec, readTimeoutSec
            )
        )
    }

    /**
     * Exceptions thrown by the executor or by the callback itself are logged and swallowed, so the
     * network thread keeps running.
     */
    private fun dispatch(cb: () -> Unit) {
        try {
            if (callbackExecutor != null) {
                callbackExecutor.execute(cb)
            } else {
                // Without an executor the callback runs on the network thread, so a slow callback
                // delays every queued session.
                cb()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to dispatch result.", t)
        }
    }

    private inner class Session(
        val method: String,
        val url: String,
        val headers: Map<String, String>?,
        val request: JSONObject?,
        val response: (JSONObject?, Map<String, List<String>>?) -> Unit,
        val error: (Throwable) -> Unit,
        val connectTimeoutSec: Int?,
        val readTimeoutSec: Int?,
    ) {
        /**
         * Guards retry so that a session resends at most once.
         */
        var retried: Boolean = false

        fun send(retryReq: Request? = null) {
            // On a retry the already built Request is reused, which keeps the socket factory set
            // in retry, and timeouts and headers are then set on it again.
            val req = retryReq ?: if (this.method == "GET") {
                Request.newRequest(this.url)
            } else {
                // A POST with no body sends an empty JSON object.
                Request.newRequest(this.url, this.request ?: JSONObject())
                    .setRequestHeader("Content-Type", "application/json")
            }

            if (connectTimeoutSec != null) {
                req.setConnectionTimeout(connectTimeoutSec)
            }
            if (readTimeoutSec != null) {
                req.setReadTimeout(readTimeoutSec)
            }

            // Caller headers are applied after Content-Type.
            headers?.also { h ->
                h.keys.forEach { key ->
                    req.setRequestHeader(key, h[key])
                }
            }
            // The result is read straight away, so one session finishes before the queue is taken
            // again.
            val res = req.executeAndWait()
            when (res.responseCode) {
                200 -> {
                    // success without a body
                    if (res.responseText.isNullOrBlank()) {
                        dispatch {
                            response(null, res.responseHeaders)
                        }
                    } else {
                        // the body may carry the class name of an exception raised by the request
                        restoreThrowable(res.responseText)?.also {
                            dispatch {
                                error(it)
                            }
                        } ?: run {
                            try {
                                // Body text other than those exception names must parse as a JSON
                                // object, and an array or plain text raises JSONException, which
                                // goes to error.
                                val json = JSONObject(res.responseText)
                                dispatch {
                                    response(json, res.responseHeaders)
                                }
                            } catch (ex: JSONException) {
                                Log.e(TAG, "Invalid JSON response: ${res.responseText}")
                                dispatch {
                                    error(ex)
                                }
                            }
                        }
                    }
                }

                -1 -> {
                    restoreThrowable(res.responseText)?.also { ex ->
                        if (!retry(ex, req)) {
                            dispatch {
                                error(ex)
                            }
                        }
                    } ?: run {
                        Log.e(TAG, "Unknown error: ${res.responseText}")
                        dispatch {
                            // For example, responseText "timeout" matches no name, so the caller
                            // gets UnknownError("timeout").
                            error(RESTClient.UnknownError(res.responseText))
                        }
                    }
                }

                else -> {
                    // Any other status, including other 2xx codes such as 204, becomes
                    // HTTPStatusError carrying the code and body.
                    Log.e(TAG, "Unexpected HTTP status: ${res.responseCode} ${res.responseText}")
                    dispatch {
                        error(RESTClient.HTTPStatusError(res.responseCode, res.responseText))
                    }
                }
            }
        }

        private fun retry(ex: Throwable, req: Request): Boolean {
            // On SDK 24, for example, a first CertPathValidatorException sets retried and resends
            // with the custom factory, and a second one returns false so the error is dispatched
            // once.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
                && ex is java.security.cert.CertPathValidatorException
                && !retried
            ) {
                retried = true
                req.setSSLSocketFactory(CustomCertificateHelper.getSSLSocketFactory())
                send(req)
                return true
            }
            return false
        }

        private fun restoreThrowable(responseText: String?): Throwable? {
            // Only exact simple class names match, and each match returns a new instance without
            // the original message or stack, while null or any other text gives null.
            return when (responseText) {
                "IOException" -> IOException()
                "MalformedURLException" -> MalformedURLException()
                "OutOfMemoryError" -> OutOfMemoryError()
                "CertPathValidatorException" -> CertPathValidatorException()
                else -> null
            }
        }
    }
}
