/*
 * Fetches the app's remote configuration from a URL built once from baseUrl and appId, retrying
 * failed or incomplete responses with exponential backoff. The public fetch resets the shared
 * Timer, and each attempt remembers which Timer was current when it started; a callback whose
 * Timer has since been replaced is ignored, so a new fetch supersedes an earlier one and its
 * pending retries. A response succeeds only if it decodes and carries endpoints with a non-blank
 * dback. Every other outcome goes through retryIfNeeded, which either schedules the next attempt
 * on the Timer or reports the last error.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.MinevelLogger
import com.minevel.common.rest.RESTClient
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow

class RemoteConfigRemoteService(
    baseUrl: String, appId: String, private val restClient: RESTClient, private var exponentialBaseConstant: Double = 3.0
) : RemoteConfigService {

    /**
     * Errors passed to errorCallback; each is a singleton object, so callers can match them with
     * when or ==.
     */
    sealed class RemoteConfigRemoteServiceError : Exception() {
        object ResponseDecodingError : RemoteConfigRemoteServiceError()
        object MissingData : RemoteConfigRemoteServiceError()
        object MissingEndpoints : RemoteConfigRemoteServiceError()
        object MalformedRequestURL : RemoteConfigRemoteServiceError()
        object MissingDBack : RemoteConfigRemoteServiceError()
        object Unknown : RemoteConfigRemoteServiceError()
    }

    private var url = "${baseUrl}/${appId}.json"
    private var retryLimit = 3

    private var timer = Timer();


    override fun fetchRemoteConfig(response: (RemoteConfig) -> Unit, errorCallback: (Throwable) -> Unit) {
        try {
            // Only checks that the URL parses and discards the object; a malformed URL fails at
            // once, with no retries.
            URL(url)
        } catch (e: MalformedURLException) {
            errorCallback(RemoteConfigRemoteServiceError.MalformedRequestURL)
            return
        }
        // A cancelled Timer cannot schedule again, so it is replaced; cancelling drops retries
        // queued by an earlier fetch, and the new identity makes that fetch's in-flight callbacks
        // stale.
        timer.cancel()
        timer = Timer()
        fetchRemoteConfig(response, errorCallback, tries = 0)
    }

    private fun fetchRemoteConfig(
        response: (RemoteConfig) -> Unit, errorCallback: (Throwable) -> Unit, tries: Int
    ) {
        // While retries remain, a failed attempt calls neither response nor errorCallback.
        // Results of a request made before a later fetchRemoteConfig call are dropped.
        val requestTimer = timer
        restClient.get(url, null, { result, _ ->
            if (requestTimer !== timer) return@get
            if (result == null) {
                MinevelLogger.Loggers.d("No data for remote config")
                retryIfNeeded(
                    response, errorCallback, tries, RemoteConfigRemoteServiceError.MissingData
                )
                return@get
            }
            val config: RemoteConfig = try {
                RemoteConfig.fromJSON(result.toString())
            } catch (e: Exception) {
                MinevelLogger.Loggers.d(e, "Failed to decode remote config")
                retryIfNeeded(
                    response, errorCallback, tries, RemoteConfigRemoteServiceError.ResponseDecodingError
                )
                return@get
            }
            if (config.endpoints == null) {
                MinevelLogger.Loggers.d( "Failed to decode endpoints")
                retryIfNeeded(
                    response, errorCallback, tries, RemoteConfigRemoteServiceError.MissingEndpoints
                )
                return@get
            }
            // A blank dback is rejected like a missing one, so an empty string also leads to a
            // retry.
            if (config.endpoints.dback == null || config.endpoints.dback.isBlank()) {
                MinevelLogger.Loggers.d( "Failed to decode dback")
                retryIfNeeded(
                    response, errorCallback, tries, RemoteConfigRemoteServiceError.MissingDBack
                )
                return@get
            }
            response.invoke(config)
        }, { error ->
            if (requestTimer !== timer) return@get
            MinevelLogger.Loggers.d(error, "Failed to request remote config")
            retryIfNeeded(
                response, errorCallback, tries, error
            )
        })
    }

    private fun retryIfNeeded(
        response: (RemoteConfig) -> Unit,
        errorCallback: (Throwable) -> Unit,
        tries: Int,
        fetchingError: Throwable
    ) {
        // tries starts at 0 and retryLimit is 3, so at most four attempts run; with the default
        // base of 3.0 the waits are 3, 9 and 27 seconds, and the fourth failure's error goes to
        // errorCallback.
        if (tries < retryLimit) {
            // Exponential backoff: base^(tries + 1) seconds
            timer.schedule(object : TimerTask() {
                override fun run() {
                    fetchRemoteConfig(response, errorCallback, tries + 1)
                }
            }, (exponentialBaseConstant.pow((tries + 1).toDouble()) * 1000).toLong())
        } else {
            errorCallback.invoke(fetchingError)
        }
    }
}
