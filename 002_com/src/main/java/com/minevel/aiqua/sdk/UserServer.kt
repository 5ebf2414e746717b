/*
 * Fetches a user-server JSON document over REST, using a short-lived local cache as a fallback.
 * The query string carries the app, the user and the feature flags. The secondary constructor sets
 * up the fields and reads the endpoint once. fetchUserServer builds the URL with buildUrl, checks
 * that it parses, then issues a GET. A successful result is cached before it reaches the response
 * callback. On failure, any cached copy goes to response and the error callback is still invoked.
 */
package com.minevel.aiqua.sdk

import android.app.Application
import android.content.Context
import android.net.Uri
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger
import com.minevel.common.CacheStorage
import com.minevel.common.rest.RestService
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The no-argument constructor leaves the lateinit fields unset. Instances must come from the
 * secondary constructor, or fetchUserServer throws UninitializedPropertyAccessException.
 */
class UserServer() {

    private lateinit var application: Application

    private lateinit var restClient: RestService

    private lateinit var cacheStorage: CacheStorage

    private lateinit var preferenceRepository: PreferenceStore

    /**
     * Read once at construction, so a later change to the stored endpoint is not seen by this
     * instance.
     */
    private var userServerUrl: String? = null

    companion object {

        @JvmStatic
        fun buildUrl(
            context: Context,
            preferenceRepository: PreferenceStore,
            userServerUrl: String,
            inApp: Boolean,
            geofence: Boolean,
            pushNotifications: Boolean,
            exitPush: Boolean,
        ): String {
            val createTime = preferenceRepository.userIdCreateTime
            // firstTime is true within 24 hours of the user id's creation. For example, 3 hours
            // after creation gives "1" and 30 hours gives "0".
            val firstTime = (System.currentTimeMillis() - createTime) < TimeUnit.DAYS.toMillis(1)
            // Every Boolean flag is encoded as "1" or "0". The parameters are appended to whatever
            // query userServerUrl already has.
            val builder = Uri.parse(userServerUrl).buildUpon()
                .appendQueryParameter("device", "android")
                .appendQueryParameter("appId", preferenceRepository.appId)
                .appendQueryParameter("userId", AiquaSdk.getMinevelId(context).toString())
                .appendQueryParameter("inapp", if (inApp) "1" else "0")
                .appendQueryParameter("geofencing", if (geofence) "1" else "0")
                .appendQueryParameter("pushNotifications", if (pushNotifications) "1" else "0")
                .appendQueryParameter("exitPush", if (exitPush) "1" else "0")
                .appendQueryParameter("firstTime", if (firstTime) "1" else "0")
            return builder.toString()
        }

    }

    constructor(application: Application, restClient: RestService) : this() {
        this.application = application
        this.restClient = restClient
        this.cacheStorage = CacheStorage(application)
        this.preferenceRepository = PreferenceStore(application)
        this.userServerUrl = preferenceRepository.userEndpoint
    }


    private fun getCachedUserServer(): JSONObject? {
        return cacheStorage.getJSONObject("user_server", null)
    }

    private fun cacheUserServer(response: JSONObject) {
        // Stored under the same key that getCachedUserServer reads, with an expiry argument of 5 *
        // 60.
        cacheStorage.putJSONObject("user_server", response, 5 * 60)
    }

    fun fetchUserServer(
        fetchInApp: Boolean,
        fetchGeofence: Boolean,
        response: (JSONObject) -> Unit,
        error: (Throwable) -> Unit,
    ) {
        // A missing URL reports NoUrlError without a request, and response is never called.
        if (this.userServerUrl == null) {
            MinevelLogger.Loggers.e("user server url is null")
            error(FetchError.NoUrlError)
            return
        }

        val pushNotificationsEnabled: Boolean = PushBooster.enabled
        // An empty stored first-exit-push value means not completed, so exitPush is sent as "1".
        val isExitPushCompleted: Boolean = preferenceRepository.getFirstExitPush().length != 0

        var urlString = buildUrl(
            application,
            preferenceRepository,
            userServerUrl!!,
            fetchInApp,
            fetchGeofence,
            pushNotificationsEnabled,
            !isExitPushCompleted,
        )

        // Only checks that the built string parses as a URL. A malformed one reports the same
        // NoUrlError as a missing one.
        try {
            URL(urlString)
        } catch (e: MalformedURLException) {
            MinevelLogger.Loggers.e(e, "URL: $urlString is invalid")
            error(FetchError.NoUrlError)
            return
        }

        restClient.get(
            urlString,
            null,
            { result: JSONObject?, _ ->
                if (result == null) {
                    // A null result serves any cached copy through response, then still calls
                    // error. Callers may see both callbacks, in that order.
                    getCachedUserServer()?.let {
                        response(it)
                        MinevelLogger.Loggers.e("User server fetching error, using cache data")
                    }
                    error(FetchError.RequestFailedError)
                } else {
                    // Caching happens before response, so a later failure can fall back to this
                    // result.
                    cacheUserServer(result)
                    response(result)
                }
            },
            { it: Throwable ->
                getCachedUserServer()?.let { cached ->
                    response(cached)
                    MinevelLogger.Loggers.e("User server fetching error, using cache data")
                }
                // As with a null result, a cached copy, if present, reaches response before the
                // error is passed on.
                error(it)
            },
            timeoutSeconds = 10
        )
    }

    /**
     * Both cases are singleton objects, so callers can compare them by identity.
     */
    sealed class FetchError : Exception() {
        object NoUrlError : FetchError()
        object RequestFailedError : FetchError()
    }
}
