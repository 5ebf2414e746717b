package com.minevel.aiqua.sdk.datacollection

import android.content.Context
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger
import com.minevel.common.rest.RestService
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Send data to server.
 * @property context Context whose package name is sent with each request.
 * @property restClient Rest client used to send data to server.
 */
class DataSender(private val context: Context, private val restClient: RestService) : DataCollector {
	sealed class SendException : Exception() {
		object InvalidResponseException : SendException()
		object InvalidUrlException : SendException()
	}

	private val repository = PreferenceStore(context)

	private val appId get() = repository.getAppId()

	/**
	 * This value is persisted through the repository, not held in memory. Every failure path (bad
	 * URL, null response, missing or false success, transport error) adds exactly one.
	 */
	var failureCount: Long
		get() = repository.getErrors()
		set(value) = repository.setErrors(value)

	override fun send(
		data: JSONObject,
		response: (Any?) -> Unit,
		error: (Throwable) -> Unit
	) {
		try {
			// Building a URL only validates the string. An empty result from getDataUrl also
			// throws here, so a missing endpoint or app id is counted as a failure and no request
			// is made.
			URL(getDataUrl())
		} catch (e: MalformedURLException) {
			MinevelLogger.e(if (getDataUrl().isEmpty()) "Empty URL" else "Invalid URL")
			failureCount++
			error(SendException.InvalidUrlException)
			return
		}

		val headers = mapOf(
			"Content-Type" to "application/json",
			"appSecret" to AiquaSdk.appSignature(appId),
			"algorithm" to "SHA256",
			"Package-Name" to context.packageName
		)
		restClient.post(
			getDataUrl(),
			headers,
			data,
			{ result: JSONObject?, _ ->
				if (result == null) {
					MinevelLogger.e("Null response")
					failureCount++
					error(SendException.InvalidResponseException)
				} else {
					val success = try {
						// A missing or non-boolean "success" throws here and is treated like an
						// explicit false.
						result.getBoolean("success")
					} catch (ex: JSONException) {
						MinevelLogger.e("Invalid response")
						failureCount++
						error(SendException.InvalidResponseException)
						return@post
					}

					if (!success) {
						// If `result.success` is explicit set to false, treat it as an error.
						MinevelLogger.e("Invalid response")
						failureCount++
						error(SendException.InvalidResponseException)
						return@post
					}

					// Since the data is not used, do not parse it and treat it as a successful response.
					response(true)
				}
			},
			{ exception: Throwable ->
				MinevelLogger.w(exception, "Failed to send data to server")
				failureCount++
				error(exception)
			},
			timeOut = 30
		)
	}

	/**
	 * Returns "" when the endpoint is null or the app id is empty. For example, endpoint E and app
	 * id A give "E/A/data/".
	 */
	fun getDataUrl(): String {
		val endpoint = repository.dbackEndpoint
		return if (endpoint == null) {
			""
		} else if (appId == "") {
			""
		} else {
			"$endpoint/$appId/data/"
		}
	}
}
