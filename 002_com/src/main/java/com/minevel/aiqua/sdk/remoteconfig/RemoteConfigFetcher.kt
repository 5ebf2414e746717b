/*
 * Downloads the app's remote config from "<baseUrl>/<appId>.json" and passes it to the success
 * callback only if it parses and carries a non-blank dback endpoint. start checks the URL, resets
 * the timer and makes attempt 0. fetch sends every failure to retryOrFail, which either schedules
 * the next attempt on the Timer thread or reports the last error. The attempt number travels only
 * as the tries argument.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.MinevelLogger
import com.minevel.common.rest.RestService
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow

class RemoteConfigFetcher(
    baseUrl: String,
    appId: String,
    private val restClient: RestService,
    private var exponentialBase: Double = 3.0
) {
    /**
     * These are the failures this class detects itself. Errors reported by restClient are passed
     * on unchanged, so errorCallback can also receive other Throwable types.
     */
    sealed class FetchError : Exception() {
        object MalformedUrlError : FetchError()
        object DbackDecodeError : FetchError()
        object NoDataError : FetchError()
        object EndpointsDecodeError : FetchError()
        object ConfigDecodeError : FetchError()
    }

    private var url = "$baseUrl/$appId.json"
    /**
     * tries runs from 0 to 3, so at most four requests are made before errorCallback fires.
     */
    private var maxTries = 3
    /**
     * A new timer is created on every start because a cancelled Timer cannot schedule new tasks.
     */
    private var timer = Timer()

    private fun fetch(
        response: (RemoteConfig) -> Unit,
        errorCallback: (Throwable) -> Unit,
        tries: Int
    ) {
        restClient.get(
            url,
            null,
            { data, _ ->
                if (data == null) {
                    MinevelLogger.d("No data for remote config")
                    return@get retryOrFail(response, errorCallback, tries, FetchError.NoDataError)
                }

                val config = try {
                    RemoteConfig.parser.parse(data.toString())
                } catch (ex: Exception) {
                    MinevelLogger.d(ex, "Failed to decode remote config")
                    return@get retryOrFail(
                        response, errorCallback, tries, FetchError.ConfigDecodeError
                    )
                }

                val endpoints = config.endpoints
                if (endpoints == null) {
                    MinevelLogger.d("Failed to decode endpoints")
                    return@get retryOrFail(
                        response, errorCallback, tries, FetchError.EndpointsDecodeError
                    )
                }

                val dback = endpoints.dbackEndpoint
                if (dback.isNullOrBlank()) {
                    MinevelLogger.d("Failed to decode dback")
                    return@get retryOrFail(response, errorCallback, tries, FetchError.DbackDecodeError)
                }

                return@get response(config)
            },
            { error ->
                MinevelLogger.d(error, "Failed to request remote config")
                return@get retryOrFail(response, errorCallback, tries, error)
            }
        )
    }

    private fun retryOrFail(
        response: (RemoteConfig) -> Unit,
        errorCallback: (Throwable) -> Unit,
        tries: Int,
        fetchingError: Throwable
    ) {
        // With the default base of 3.0, tries 0 waits 1000*3^1 = 3000 ms, tries 1 waits 9000 ms
        // and tries 2 waits 27000 ms. A failure at tries 3 falls through to the error callback.
        if (tries < maxTries) {
            // Exponential backoff: waits exponentialBase^(tries + 1) seconds before the next try
            timer.schedule(object : TimerTask() {
                override fun run() {
                    fetch(response, errorCallback, tries + 1)
                }
            }, (1000 * exponentialBase.pow(tries + 1)).toLong())
            return
        }
        errorCallback(fetchingError)
    }

    fun start(response: (RemoteConfig) -> Unit, errorCallback: (Throwable) -> Unit) {
        try {
            // The URL object is built only to validate the address and is then discarded; url
            // itself is requested as a string.
            URL(url)
        } catch (err: MalformedURLException) {
            errorCallback(FetchError.MalformedUrlError)
            return
        }

        // Cancelling drops any retries still queued from an earlier start before the count begins
        // again at 0.
        timer.cancel()
        timer = Timer()
        fetch(response, errorCallback, tries = 0)
    }
}
