/*
 * Posts collected JSON data to the device backend and counts each failure in a persisted error
 * counter. The target URL is rebuilt from stored preferences on every access. sendDataToServer
 * validates that URL, then posts with app-secret headers and 30-second timeouts. Success is
 * reported only when the reply has "success" set to true. Each failure path adds one to errorCount
 * before calling error.
 */
package com.minevel.aiqua.sdk.datacollection

import android.content.Context

import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger
import com.minevel.common.rest.RESTClient

import java.net.MalformedURLException
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

internal class DataCollectionRemoteService(
    private val context: Context,
    private val restClient: RESTClient
): DataCollectionService {

    private val repo = PreferenceRepository(context)

    private val appId: String
        get() = repo.appId

    /**
     * This is empty when there is no endpoint or the app ID is empty. Otherwise a base B and app
     * ID A give "B/A/data/".
     */
    internal val url: String
        get() {
            val baseUrl = repo.deviceBackendEndpoint ?: return ""

            return if (appId == "") {
                ""
            } else "$baseUrl/$appId/data/"
        }

    /**
     * Backed by the preference repository, so the count survives beyond this instance.
     */
    internal var errorCount: Long
        get() = repo.dataCollectionErrorCount
        set(value) { repo.dataCollectionErrorCount = value }

    override fun sendDataToServer(data: JSONObject, response: (Boolean) -> Unit, error: (Throwable) -> Unit) {
        try {
            URL(url)
        } catch (e: MalformedURLException) {
            // The url getter runs again here, reading the preferences a second time. An empty URL
            // is what makes URL("") throw.
            val message = if (url.isEmpty()) "Empty URL" else "Invalid URL"
            MinevelLogger.Loggers.e(message)
            errorCount += 1

            error(DataCollectionRemoteServiceError.MalformedRequestURL)
            return
        }

        val headers = mapOf("Content-Type" to "application/json",
            "appSecret" to Utility.getAppSecret(appId),
            "algorithm" to "SHA256",
            "Package-Name" to context.packageName)

        restClient.post(url, headers, data, { result, _ ->
            if (result == null) {
                MinevelLogger.Loggers.e("Null response")
                errorCount += 1

                error(DataCollectionRemoteServiceError.InvalidResponse)
            } else {
                // A missing or non-boolean "success" field throws JSONException and is handled the
                // same way as false.
                try {
                    val success = result.getBoolean("success")
                    if (!success) {
                        MinevelLogger.Loggers.e("Invalid response")
                        errorCount += 1

                        error(DataCollectionRemoteServiceError.InvalidResponse)
                        return@post
                    }
                } catch (e: JSONException) {
                    MinevelLogger.Loggers.e("Invalid response")
                    errorCount += 1

                    error(DataCollectionRemoteServiceError.InvalidResponse)
                    return@post
                }
                // The response callback is only ever called with true, because every failure goes
                // to error instead.
                response(true)
            }
        }, {
            MinevelLogger.Loggers.w(it, "Failed to send data to server")
            errorCount += 1

            error(it)
        }, connectTimeoutSec = 30, readTimeoutSec = 30)
    }

    sealed class DataCollectionRemoteServiceError: Exception() {
        object MalformedRequestURL: DataCollectionRemoteServiceError()
        object InvalidResponse: DataCollectionRemoteServiceError()
        object Unknown: DataCollectionRemoteServiceError()
    }
}
