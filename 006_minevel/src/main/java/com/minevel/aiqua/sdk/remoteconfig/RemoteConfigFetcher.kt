/*
 * Downloads the remote config file, validates it and retries failed attempts with exponential
 * backoff. fetch checks the URL, drops retries still pending from an earlier call and starts the
 * first request. requestConfig decodes and checks each response and sends every failure to
 * retryOrFail. retryOrFail either schedules another requestConfig on the shared timer or reports
 * the error.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.MinevelLogger
import com.minevel.common.rest.RestClient
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow

class RemoteConfigFetcher(baseUrl: String, appId: String, private val restClient: RestClient, private var exponentialBaseConstant: Double = 3.0) {

    /**
     * Built once from the constructor arguments. For example, base "cdn" and app id "app1" give
     * "cdn/app1.json".
     */
    private var configUrl: String = "${baseUrl}/${appId}.json"

    /**
     * Counts retries, not attempts: the first request plus up to three retries makes at most four
     * requests.
     */
    private var maxTries: Int = 3
    /**
     * Runs the delayed retries. It is replaced rather than reused because a cancelled Timer
     * accepts no further tasks.
     */
    private var timer: Timer = Timer()

    fun fetch(response: (RemoteConfig) -> (Unit), errorCallback: (Throwable) -> Unit) {
        try {
            URL(configUrl)
        } catch (e: MalformedURLException) {
            errorCallback(FetchError.InvalidUrlError)
            return
        }

        // Cancelling discards retries still scheduled from a previous fetch, and the new Timer
        // serves the new chain.
        timer.cancel()
        timer = Timer()

        requestConfig(response = response, errorCallback = errorCallback, tries = 0)
    }

    /**
     * Singleton errors passed to errorCallback when the last attempt fails for that reason.
     * Request failures are passed on as their own Throwable instead.
     */
    sealed class FetchError : Exception() {
        object InvalidUrlError : FetchError()
        object NoDataError : FetchError()
        object MissingEndpointsError : FetchError()
        object MissingDbackError : FetchError()
        object DecodeError : FetchError()
    }

    private fun requestConfig(response: (RemoteConfig) -> (Unit), errorCallback: (Throwable) -> Unit, tries: Int) {
        restClient.getWithUrl(
            url = configUrl,
            null,
            onSuccess = { json, _ ->
                if (json == null) {
                    MinevelLogger.d("No data for remote config")
                    retryOrFail(
                        response = response,
                        errorCallback = errorCallback,
                        tries = tries,
                        fetchingError = FetchError.NoDataError
                    )
                } else {
                    // Any exception thrown while parsing, including malformed JSON, counts as a
                    // decode failure and is retried like a network error.
                    val config = try {
                        RemoteConfig.fromJson(json.toString())
                    } catch (e: Exception) {
                        MinevelLogger.d(e, "Failed to decode remote config")
                        retryOrFail(
                            response = response,
                            errorCallback = errorCallback,
                            tries = tries,
                            fetchingError = FetchError.DecodeError
                        )
                        // Leaves the success lambda so that response is not called after a retry
                        // has been scheduled.
                        return@getWithUrl
                    }
                    val endpoints = config.endpoints
                    if(endpoints == null) {
                        MinevelLogger.d("Failed to decode endpoints")
                        retryOrFail(
                            response = response,
                            errorCallback = errorCallback,
                            tries = tries,
                            fetchingError = FetchError.MissingEndpointsError
                        )
                        return@getWithUrl
                    }
                    // A config that decoded but lacks a non-blank dback endpoint is still treated
                    // as a failed attempt.
                    if (endpoints.dback.isNullOrBlank()) {
                        MinevelLogger.d("Failed to decode dback")
                        retryOrFail(
                            response = response,
                            errorCallback = errorCallback,
                            tries = tries,
                            fetchingError = FetchError.MissingDbackError
                        )
                        return@getWithUrl
                    }
                    // Reached only when the config decoded and has endpoints with a non-blank
                    // dback.
                    response(config)
                }
            },
            onFailure = {
                MinevelLogger.d(it, "Failed to request remote config")
                retryOrFail(
                    response = response,
                    errorCallback = errorCallback,
                    tries = tries,
                    fetchingError = it
                )
            }
        )
    }

    private fun retryOrFail(response: (RemoteConfig) -> (Unit), errorCallback: (Throwable) -> Unit, tries: Int, fetchingError: Throwable) {
        // With the default base of 3, the waits are 3, 9 and 27 seconds after the first, second
        // and third failures. The fourth failure reaches the else branch and reports only that
        // last error.
        if (tries < maxTries) {
            val nextTries = tries + 1
            // Exponential backoff: wait base^(tries + 1) seconds before the next attempt
            val tryInterval = exponentialBaseConstant.pow(nextTries.toDouble())
            timer.schedule(object : TimerTask() {
                override fun run() {
                    requestConfig(response = response, errorCallback = errorCallback, tries = nextTries)
                }
            }, (tryInterval * 1000).toLong())
        } else {
            errorCallback(fetchingError)
        }
    }

}
