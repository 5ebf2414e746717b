/*
 * Fetches per-user data for this device from a user server with an HTTP GET, and keeps the last
 * good response in a short-lived cache to fall back on when a request fails. A fetch reads the app
 * ID, the Minevel ID and several push and first-run flags, then builds a query URL from the stored
 * endpoint. It checks that the URL parses, then calls the REST client with 10-second timeouts. A
 * successful result is cached and passed to the response callback. On failure the cached copy is
 * delivered if present, and the failure is then still reported through the error callback.
 */
package com.minevel.aiqua.sdk

import android.app.Application
import android.net.Uri

import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger
import com.minevel.common.CacheStorage
import com.minevel.common.rest.RESTClient

import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit

import org.json.JSONObject

internal class UserDataRemoteService() : UserDataService {
    private lateinit var application: Application
    private lateinit var restClient: RESTClient
    private lateinit var preferenceRepository: PreferenceRepository
    private lateinit var cacheStorage: CacheStorage
    /**
     * This is read once when the instance is built, so later changes to the stored endpoint are
     * not seen by this instance.
     */
    private var userServerUrl: String? = null

    /**
     * The primary constructor leaves every lateinit field unset, so an instance is only usable
     * when made through one of the two secondary constructors.
     */
    constructor(application: Application, restClient: RESTClient) : this() {
        this.application = application
        this.restClient = restClient
        this.cacheStorage = CacheStorage(application)
        this.preferenceRepository = PreferenceRepository(application)
        this.userServerUrl = preferenceRepository.userServerEndpoint
    }

    /**
     * Lets the caller supply the cache, preferences and endpoint instead of building them from the
     * application.
     */
    constructor(application: Application, restClient: RESTClient, cacheStorage: CacheStorage, preferenceRepository: PreferenceRepository, userServerUrl: String?) : this() {
        this.application = application
        this.restClient = restClient
        this.cacheStorage = cacheStorage
        this.preferenceRepository = preferenceRepository
        this.userServerUrl = userServerUrl
    }

    override fun fetchUserData(fetchInApp: Boolean,
                               fetchGeofence: Boolean,
                               response: (JSONObject) -> Unit,
                               error: (Throwable) -> Unit) {
        // A missing endpoint is rejected before any network call and reported as
        // MalformedRequestURL.
        if (userServerUrl == null) {
            MinevelLogger.Loggers.e("user server url is null")
            error(UserServerRemoteServiceError.MalformedRequestURL)
            return
        }

        val appId = preferenceRepository.appId
        val userId = Utility.getMinevelId(application).toString()

        val enablePushNotifications = PushAmplification.enablePushBooster
        // True while no first exit push has been stored yet.
        val firstTime = preferenceRepository.firstExitPush.isEmpty()
        // This is true for the first 24 hours (86,400,000 ms) after the Minevel ID was created.
        val isFirstDay = (System.currentTimeMillis() - preferenceRepository.minevelIdCreateTime) < TimeUnit.DAYS.toMillis(1)

        val url = generateURL(appId, userId, fetchInApp, fetchGeofence, enablePushNotifications, firstTime, isFirstDay)
        try {
            // The URL is built only to validate the string and is then discarded, because
            // Uri.parse accepts almost anything. For example, an endpoint with no scheme fails
            // here with no protocol.
            URL(url)
        } catch (e: MalformedURLException) {
            MinevelLogger.Loggers.e(e, "URL: $url is invalid")
            error(UserServerRemoteServiceError.MalformedRequestURL)
            return
        }

        // With a null result, any cached copy is delivered first and MissingData is raised anyway,
        // so a caller can get both callbacks for one fetch.
        restClient.get(url, null, { result, _ ->
            if (result == null) {
                val cachedInAppJson = getInAppFromCache()
                if (cachedInAppJson != null) {
                    response(cachedInAppJson)
                    MinevelLogger.Loggers.e("User server fetching error, using cache data")
                }
                error(UserServerRemoteServiceError.MissingData)
            } else {
                // The cache is written before the callback runs, so it is updated even if the
                // callback throws.
                saveInAppIntoCache(result)
                response(result)
            }
        }, {
            val cachedInAppJson = getInAppFromCache()
            if (cachedInAppJson != null) {
                response(cachedInAppJson)
                MinevelLogger.Loggers.e("User server fetching error, using cache data")
            }
            error(it)
        }, connectTimeoutSec = 10, readTimeoutSec = 10)
    }

    /**
     * Each boolean is encoded as "1" or "0", so fetchInApp true with fetchGeofence false gives
     * inapp=1 and geofencing=0. The exitPush parameter carries firstTime, and the firstTime
     * parameter carries isFirstDay.
     */
    private fun generateURL(appId: String, userId: String, fetchInApp: Boolean, fetchGeofence: Boolean, enablePushNotifications: Boolean, firstTime: Boolean, isFirstDay: Boolean): String {
        return Uri.parse(userServerUrl)
            .buildUpon()
            .appendQueryParameter("device", "android")
            .appendQueryParameter("appId", appId)
            .appendQueryParameter("userId", userId)
            .appendQueryParameter("inapp", if (fetchInApp) "1" else "0")
            .appendQueryParameter("geofencing", if (fetchGeofence) "1" else "0")
            .appendQueryParameter("pushNotifications", if (enablePushNotifications) "1" else "0")
            .appendQueryParameter("exitPush", if (firstTime) "1" else "0")
            .appendQueryParameter("firstTime", if (isFirstDay) "1" else "0")
            .toString()
    }

    private fun getInAppFromCache(): JSONObject? {
        // Null is passed as the default, so the callers treat null as meaning no usable cached
        // response.
        return cacheStorage.getJSONObject(CACHE_KEY, null)
    }

    private fun saveInAppIntoCache(response: JSONObject) {
        cacheStorage.putJSONObject(CACHE_KEY, response, CACHE_MAX_AGE)
    }

    companion object {
        private const val CACHE_KEY = "user_server"
        private const val CACHE_MAX_AGE = 300
    }

    /**
     * Singleton objects extending Exception, so they can be passed straight to the
     * error(Throwable) callback.
     */
    sealed class UserServerRemoteServiceError: Exception() {
        object ResponseDecodingError : UserServerRemoteServiceError()
        object MissingData : UserServerRemoteServiceError()
        object MalformedRequestURL : UserServerRemoteServiceError()
        object Unknown : UserServerRemoteServiceError()
    }
}
