/*
 * Asks a user server for the current user's data, with a query built from SDK preferences and
 * feature flags, and keeps the last good JSON reply in a five-minute cache. The secondary
 * constructor wires the REST client, cache and preferences and reads the endpoint once. fetch
 * builds and checks the URL, then issues the request. Replies go to the caller's response
 * callback, and failures go to the error callback, after any cached copy has been delivered.
 */
package com.minevel.aiqua.sdk

import android.app.Application
import android.net.Uri
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.CacheStorage
import com.minevel.common.rest.RestApi
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * With only the no-arg constructor, userServerUrl stays null, so fetch reports UrlMissing before
 * it touches any lateinit field.
 */
class UserServerFetcher() {
    companion object {
        private const val USER_FETCH_TIMEOUT_SEC = 10
        private const val USER_CACHE_KEY = "user_server"
        /**
         * 5 * 60 gives a cache lifetime of 300 seconds.
         */
        private const val USER_CACHE_DURATION_SEC = (5 * 60).toLong()
    }

    /**
     * Singleton error values passed to fetch's error callback; RequestFailed covers a reply that
     * arrives with no JSON body.
     */
    sealed class FetchError : Exception() {
        object UrlMissing : FetchError()
        object RequestFailed : FetchError()
    }

    private lateinit var application: Application
    private lateinit var restClient: RestApi
    private lateinit var cacheStorage: CacheStorage
    private lateinit var preferenceRepository: SdkPreferences
    /**
     * Read only once, in the constructor, so later changes to the stored endpoint are not seen by
     * an existing instance.
     */
    private var userServerUrl: String? = null

    constructor(application: Application, restClient: RestApi) : this() {
        this.application = application
        this.restClient = restClient
        cacheStorage = CacheStorage(application)
        preferenceRepository = SdkPreferences(application)
        userServerUrl = preferenceRepository.userEndpoint
    }

    /**
     * Each Boolean is encoded as "1" or "0"; this is only called after fetch has ruled out a null
     * base URL.
     */
    private fun buildUrl(
        appId: String,
        userId: String,
        inApp: Boolean,
        geofence: Boolean,
        pushNotification: Boolean,
        exitPushEnabled: Boolean,
        firstTimeDeviceId: Boolean,
    ): String =
        Uri.parse(userServerUrl)
            .buildUpon()
            .appendQueryParameter("device", "android")
            .appendQueryParameter("appId", appId)
            .appendQueryParameter("userId", userId)
            .appendQueryParameter("inapp", if (inApp) "1" else "0")
            .appendQueryParameter("geofencing", if (geofence) "1" else "0")
            .appendQueryParameter("pushNotifications", if (pushNotification) "1" else "0")
            .appendQueryParameter("exitPush", if (exitPushEnabled) "1" else "0")
            .appendQueryParameter("firstTime", if (firstTimeDeviceId) "1" else "0")
            .toString()

    private fun readCachedUser() = cacheStorage.getJSONObject(USER_CACHE_KEY, null)

    /**
     * Each successful reply overwrites the single cache entry and restarts its 300-second
     * lifetime.
     */
    private fun writeCachedUser(response: JSONObject) =
        cacheStorage.putJSONObject(USER_CACHE_KEY, response, USER_CACHE_DURATION_SEC)

    fun fetch(
        fetchInApp: Boolean,
        fetchGeofence: Boolean,
        response: (JSONObject) -> Unit,
        error: (Throwable) -> Unit,
    ) {
        if (userServerUrl == null) {
            Loggers.e("user server url is null")
            error(FetchError.UrlMissing)
            return
        }

        val appId = preferenceRepository.appId
        val userId = SdkUtils.getUserId(application).toString()
        val pushNotifications = PushBooster.isEnabled
        // Exit push has not been received yet
        val exitPush = preferenceRepository.firstExitPush.isEmpty()
        // User id was created less than a day ago
        val firstTimeDeviceId =
            System.currentTimeMillis() - preferenceRepository.userIdCreateTime < TimeUnit.DAYS.toMillis(1)
        // If the user id was created three hours ago, 10,800,000 ms is below 86,400,000 ms, so
        // firstTime=1.
        val url = buildUrl(
            appId = appId,
            userId = userId,
            inApp = fetchInApp,
            geofence = fetchGeofence,
            pushNotification = pushNotifications,
            exitPushEnabled = exitPush,
            firstTimeDeviceId = firstTimeDeviceId,
        )

        // The URL object is built only to validate the string, and a malformed URL is reported as
        // UrlMissing rather than as a separate error.
        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            error(FetchError.UrlMissing)
            return
        }
        restClient.request(url, null, { jsonObj, responseHeader ->
            if (jsonObj == null) {
                readCachedUser()?.let {
                    response(it)
                    Loggers.e("User server fetching error, using cache data")
                }
                error(FetchError.RequestFailed)
            } else {
                // The cache is written before the caller sees the reply, so even a response
                // callback that throws leaves fresh data cached.
                writeCachedUser(jsonObj)
                response(jsonObj)
            }
        }, { errorResp ->
            readCachedUser()?.let {
                response(it)
                Loggers.e("User server fetching error, using cache data")
            }
            error(errorResp)
        }, timeout = USER_FETCH_TIMEOUT_SEC)
    }
}
