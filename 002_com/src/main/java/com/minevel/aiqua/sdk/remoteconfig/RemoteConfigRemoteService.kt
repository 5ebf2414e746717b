/*
 * Fetches a RemoteConfig as JSON from a URL built from baseUrl and appId, and accepts it only if
 * it has endpoints with a non-blank dback. The public fetchRemoteConfig checks the URL, resets the
 * shared Timer and starts the private fetch at try 0. Every failure, whether a null body, a decode
 * error, missing fields or a request error, goes to retryIfNeeded. That method either schedules
 * another attempt on the Timer with exponential backoff or, once the limit is reached, passes the
 * last error to the caller.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.aiqua.sdk.m
import com.minevel.aiqua.sdk.v
import com.minevel.common.json.deserialization.deserialize
import com.minevel.common.rest.b
import org.json.JSONObject
import java.io.StringReader
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow

class RemoteConfigRemoteService(
  private val baseUrl: String,
  private val appId: String,
  private val restClient: b,
  private var exponentialBaseConstant: Double,
) : RemoteConfigService {
  constructor(baseUrl: String, appId: String, restClient: b) : this(baseUrl, appId, restClient, 3.0)

  private val LOG_TAG = "RemoteConfigRemoteService"

  /**
   * Built once at construction, so baseUrl "base" and appId "app" give "base/app.json".
   */
  private var url = "$baseUrl/$appId.json"
  private var retryLimit = 3
  private var timer = Timer()

  private fun fetchRemoteConfig(
    response: (RemoteConfig) -> Unit,
    error: (Throwable) -> Unit,
    tries: Int,
  ) {
    restClient.a(url, null, { it: JSONObject? ->
      if (it == null) {
        logDecodeError("No data for remote config")
        this.retryIfNeeded(tries, error, response, RemoteConfigRemoteServiceError.MissingData)
      } else {
        var remoteConfig: RemoteConfig
        try {
          remoteConfig = deserialize(StringReader(it.toString()), RemoteConfig::class)
        } catch (e: Exception) {
          logDecodeError("Failed to decode remote config")
          retryIfNeeded(tries, error, response, RemoteConfigRemoteServiceError.ResponseDecodingError)
          // Leaves only the lambda, so this attempt makes no further checks and no response call.
          return@a
        }
        val endpoints = remoteConfig.endpoints
        if (endpoints == null) {
          logDecodeError("Failed to decode endpoints")
          retryIfNeeded(tries, error, response, RemoteConfigRemoteServiceError.MissingEndpoints)
          return@a
        }
        val dback = endpoints.dback
        // A blank dback counts as missing, the same as null.
        if (dback == null || dback.isBlank()) {
          logDecodeError("Failed to decode dback")
          retryIfNeeded(tries, error, response, RemoteConfigRemoteServiceError.MissingDBack)
          return@a
        }
        response(remoteConfig)
      }
    }, { it: Throwable ->
      logDecodeError("Failed to request remote config: $it")
      this.retryIfNeeded(tries, error, response, it)
    })
  }

  private fun logDecodeError(str: String) {
    v.a(m.DEBUG, LOG_TAG, str)
  }

  private fun retryIfNeeded(tries: Int, error: (Throwable) -> Unit,
          response: (RemoteConfig) -> Unit, fetchingError: Throwable) {
    // With a limit of 3, tries 0, 1 and 2 schedule a retry and tries 3 reports the error, so at
    // most four requests run.
    if (tries < retryLimit) {
      val task = object : TimerTask() {
        override fun run() {
          fetchRemoteConfig(response, error, tries + 1)
        }
      }
      // Exponential backoff: base^(tries + 1) seconds
      val waitInterval = (exponentialBaseConstant.pow((tries + 1).toDouble()) * 1000).toLong()
      // With the default base 3.0, tries 0 waits 3000 ms, tries 1 waits 9000 ms and tries 2 waits
      // 27000 ms.
      timer.schedule(task, waitInterval)
    } else {
      error(fetchingError)
    }
  }

  override fun fetchRemoteConfig(response: (RemoteConfig) -> Unit, error: (Throwable) -> Unit) {
    try {
      // Built only to check the URL; the object is discarded.
      URL(url)
    } catch (e: MalformedURLException) {
      error(RemoteConfigRemoteServiceError.MalformedRequestURL)
      return
    }

    // Drops retries still pending from an earlier fetch; a cancelled Timer cannot schedule again,
    // so a new one replaces it.
    timer.cancel()
    timer = Timer()
    fetchRemoteConfig(response, error, 0)
  }

  sealed class RemoteConfigRemoteServiceError : Exception() {
    object ResponseDecodingError : RemoteConfigRemoteServiceError()
    object MissingData : RemoteConfigRemoteServiceError()
    object MissingEndpoints : RemoteConfigRemoteServiceError()
    object MalformedRequestURL : RemoteConfigRemoteServiceError()
    object MissingDBack : RemoteConfigRemoteServiceError()
    object Unknown : RemoteConfigRemoteServiceError()
  }

}
