/*
 * Serializes HTTP calls. get and post wrap their arguments in a Session, offer it to an unbounded
 * queue and return at once. The single worker thread, started in the constructor, takes sessions
 * in order and runs each one to completion before the next, so a slow request delays every later
 * one. Each session turns the HttpRequest result into a call to its response or error callback
 * through dispatch. On old Android versions a certificate failure may first trigger one retry.
 */
package com.minevel.common.rest

import android.os.Build
import android.util.Log
import com.minevel.aiqua.sdk.internal.HttpRequest
import com.minevel.common.ssl.SslSocketProvider
import java.io.IOException
import java.net.MalformedURLException
import java.security.cert.CertPathValidatorException
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs queued requests one after another on a worker thread and delivers the
 * results through [callbackExecutor], or on the worker thread when it is null.
 */
class QueuedRestClient(private val callbackExecutor: Executor? = null) : RestService {

  companion object {
    private val TAG = RestService::class.simpleName
  }

  private inner class Session
  constructor(
    val method: String,
    val url: String,
    private val headers: Map<String, String>?,
    private val request: JSONObject?,
    val response: (json: JSONObject?, headers: Map<String, String>?) -> Unit,
    val error: (error: Throwable) -> Unit,
    private val connectTimeoutSec: Int?,
    private val readTimeoutSec: Int?
  ) {
    // Limits the certificate retry to one per session, so the nested execute cannot repeat it.
    private var retried = false

    // On API 25 and below, retries once with the SDK's own SSL setup after a certificate path failure.
    private fun handleCertError(ex: Throwable, req: HttpRequest): Boolean {
      if (Build.VERSION.SDK_INT <= 25 && ex is CertPathValidatorException && !retried) {
        retried = true
        req.setSslSocketFactory(SslSocketProvider.rootCertificatePem)
        // Runs the same request again inside this call, and that nested execute dispatches the
        // result; returning true tells the caller not to report the original error.
        execute(req)
        return true
      }
      return false
    }

    // Maps an error name reported as the response text back to an exception.
    private fun errorFromName(responseText: String?): Throwable? = when (responseText) {
      "OutOfMemoryError" -> OutOfMemoryError()
      "MalformedURLException" -> MalformedURLException()
      "CertPathValidatorException" -> CertPathValidatorException()
      "IOException" -> IOException()
      else -> null
    }

    // req is non-null only on the certificate retry. Otherwise the method picks the verb: GET
    // builds a GET, and POST builds a JSON POST, with an empty object when the request is null.
    fun execute(req: HttpRequest? = null) {
      val httpRequest = req ?: when (method) {
        "GET" -> HttpRequest.get(url)
        else -> HttpRequest.post(url, request ?: JSONObject()).addHeader("Content-Type", "application/json")
      }
      connectTimeoutSec?.let { httpRequest.setConnectTimeout(it) }
      readTimeoutSec?.let { httpRequest.setReadTimeout(it) }
      headers?.forEach { (name, value) -> httpRequest.addHeader(name, value) }
      val res = httpRequest.execute()
      when (res.statusCode) {
        -1 -> {
          val ex = errorFromName(res.responseText)
          if (ex == null) {
            Log.e(TAG, "Unknown error: ${res.responseText}")
            dispatch { error(RestService.MessageException(res.responseText)) }
          } else if (!handleCertError(ex, httpRequest))
            dispatch { error(ex) }
        }
        200 -> {
          val body = res.responseText
          when {
            // A blank 200 body calls response with a null JSON object, not error.
            body == null || body.isBlank() -> {
              dispatch { response(null, res.headers) }
            }
            else -> {
              // A 200 body that is exactly one of the known names, for example "IOException", is
              // reported as that exception and is not parsed.
              val ex = errorFromName(body)
              when {
                ex != null -> dispatch { error(ex) }
                else -> {
                  try {
                    val json = JSONObject(body)
                    dispatch { response(json, res.headers) }
                  } catch (ex: JSONException) {
                    Log.e(TAG, "Invalid JSON response: ${res.responseText}")
                    dispatch { error(ex) }
                  }
                }
              }
            }
          }
        }
        else -> {
          // Any other status, 404 for example, reaches error as an HttpException whose message is
          // the code followed by the response text.
          Log.e(TAG, "Unexpected HTTP status: ${res.statusCode} ${res.responseText}")
          dispatch { error(RestService.HttpException(res.statusCode, res.responseText)) }
        }
      }
    }
  }

  /**
   * With no executor, the callback runs on the worker thread. An exception thrown there, or one
   * thrown by the executor, is only logged, so the queue loop keeps running.
   */
  private fun dispatch(cb: () -> Unit) {
    try {
      when (callbackExecutor) {
        null -> cb.invoke()
        else -> callbackExecutor.execute(cb)
      }
    } catch (ex: Throwable) {
      Log.e(TAG, "Failed to dispatch result.", ex)
    }
  }

  /**
   * Declared before workerThread and init, so the queue exists when the worker first calls take.
   */
  private val queue = LinkedBlockingQueue<Session>()
  private val workerThread = Thread { processQueue() }

  init {
    with(workerThread) {
      name = TAG
      start()
    }
  }

  private fun processQueue() {
    // take blocks until a session is queued, so the worker waits idle between requests.
    var session = queue.take()
    while (session != null) {
      try {
        Log.d(TAG, "Making request: ${session.method} ${session.url}")
        session.execute()
      } catch (ex: Throwable) {
        Log.e(TAG, "Failed to request: ${session.method} ${session.url}", ex)
        // Copied to a val because session is a var that is reassigned before the executor may run
        // this lambda.
        val failed = session
        dispatch { failed.error(ex) }
      }
      Log.d(TAG, "Taking next session...")
      session = queue.take()
    }
  }

  override fun get(
    url: String,
    headers: Map<String, String>?,
    response: (json: JSONObject?, headers: Map<String, String>?) -> Unit,
    error: (error: Throwable) -> Unit,
    connectTimeoutSec: Int?,
    readTimeoutSec: Int?
  ) {
    // offer on this unbounded queue does not block, and the request runs later on the worker
    // thread.
    queue.offer(Session("GET", url, headers, null, response, error, connectTimeoutSec, readTimeoutSec))
  }

  override fun post(
    url: String,
    headers: Map<String, String>?,
    request: JSONObject?,
    response: (json: JSONObject?, headers: Map<String, String>?) -> Unit,
    error: (error: Throwable) -> Unit,
    connectTimeoutSec: Int?,
    readTimeoutSec: Int?
  ) {
    queue.offer(Session("POST", url, headers, request, response, error, connectTimeoutSec, readTimeoutSec))
  }
}
