/*
 * Posts a JSON payload to a per-app data endpoint built from values in SdkPreferences, and reports
 * the result through the caller's two callbacks. sendData checks the URL, builds the headers and
 * hands the request to the RestApi client with a 30-second timeout, and its two callbacks pick
 * success or error. Every failure path increments failureCount, which is stored as the error count
 * in the same preferences store.
 */
package com.minevel.aiqua.sdk.datacollection

import android.content.Context
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.common.MinevelLogger
import com.minevel.common.rest.RestApi
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class DataSender(context: Context, private val restClient: RestApi) {

    private val store = SdkPreferences(context)
    private val context: Context

    init {
        this.context = context
    }

    /**
     * Fixed error values passed to the error callback, either for a bad endpoint URL or for a
     * server reply that is not a success.
     */
    sealed class SendError : Exception() {
        object UrlError : SendError()
        object ResponseError : SendError()
    }

    private val appSecret: String
        get() = store.getAppId()

    fun getEndpointUrl(): String {
        val dbackEndpoint = store.getDbackEndpoint() ?: return ""

        if(appSecret == "") return ""

        return "$dbackEndpoint/$appSecret/data/"
    }

    // Number of failed send attempts, kept in the preferences store
    var failureCount: Long
        get() = store.getErrors()
        set(value) {
            store.setErrors(value)
        }

    fun sendData(data: JSONObject, response: ((Boolean) -> Unit), error: ((Throwable) -> Unit)) {
        // Building a URL here only checks the endpoint, and an empty string has no protocol, so it
        // throws and ends in UrlError before any request is sent.
        try {
            URL(getEndpointUrl())
        } catch (e: MalformedURLException) {
            MinevelLogger.Loggers.e(if (getEndpointUrl().isEmpty()) "Empty URL" else "Invalid URL")
            failureCount++
            error(SendError.UrlError)
            return
        }

        val headers = mapOf(
            "Content-Type" to "application/json",
            "appSecret" to SdkUtils.hashSecret(appSecret),
            "algorithm" to "SHA256",
            "Package-Name" to context.packageName
        )

        val responseCallback: (JSONObject?, Map<String, List<String>>?) -> Unit = { resultJson, resHeaders ->
            when (resultJson) {
                is JSONObject -> {
                    try {
                        // getBoolean throws JSONException when success is missing or not a
                        // boolean, and that case is handled the same way as false.
                        if (!resultJson.getBoolean("success")) {
                            MinevelLogger.Loggers.e("Invalid response")
                            failureCount++
                            error(SendError.ResponseError)
                        } else {
                            response(true)
                        }
                    } catch (e: JSONException) {
                        MinevelLogger.Loggers.e("Invalid response")
                        failureCount++
                        error(SendError.ResponseError)
                    }
                }
                else -> {
                    MinevelLogger.Loggers.e("Null response")
                    failureCount++
                    error(SendError.ResponseError)
                }
            }
        }

        // Transport failures pass the client's own Throwable to the caller rather than a
        // SendError.
        val errorCallback: (Throwable) -> Unit = {
            MinevelLogger.Loggers.w(it, "Failed to send data to server")
            failureCount++
            error(it)
        }

        restClient.post(getEndpointUrl(), headers, data, responseCallback, errorCallback, timeout = 30)
    }
}
