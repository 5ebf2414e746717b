/*
 * Fetches the SDK's remote configuration and stores its endpoints and sub-configs through
 * SdkPreferences. fetchRemoteConfig first checks a cool-down: within the cool-down it answers from
 * the cached JSON without a network call. Otherwise it starts a request, and callers that arrive
 * while one is in flight join the same request through the pending callback sets. A completed
 * request saves the config and calls every success callback, or clears the stored config and calls
 * every failure callback. exportBackup and importBackup copy the stored values to and from a map
 * keyed by fixed names.
 */
package com.minevel.internal

import android.content.Context
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.remoteconfig.AIdealConfig
import com.minevel.aiqua.sdk.remoteconfig.AnalyticsConfig
import com.minevel.aiqua.sdk.remoteconfig.DataCollectorConfig
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfig
import com.minevel.aiqua.sdk.remoteconfig.RmnConfig
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfigFetchRequest
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.common.MinevelLogger
import org.json.JSONObject
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit

internal class RemoteConfigFetcher(
    private val fixedSuccessCallback: ((RemoteConfig?) -> Unit)?,
    private val fixedErrorCallback: ((Throwable?) -> Unit)?
) {
    companion object RemoteConfigManager {
        /**
         * 12 hours is 43200 seconds, and 30 minutes, the throttle, is 1800 seconds.
         */
        val coolDownSeconds = TimeUnit.HOURS.toSeconds(12)
        val throttleSeconds = TimeUnit.MINUTES.toSeconds(30)
    }

    /**
     * True from the start of a request until its result callback runs, and while set, new calls
     * only queue their callbacks.
     */
    private var fetching = false

    /**
     * Callbacks are held until the request in flight finishes. Being sets, a lambda instance added
     * twice is run once.
     */
    private val successCallbacks: MutableSet<(RemoteConfig?) -> Unit> = Collections.synchronizedSet(HashSet())
    private val failureCallbacks: MutableSet<(Throwable?) -> Unit> = Collections.synchronizedSet(HashSet())

    private fun clearRemoteConfig(context: Context) {
        val repo = SdkPreferences(context)
        repo.dbackEndpoint = null
        repo.userEndpoint = null
        repo.recommendationEndpoint = null
        repo.personalizationEndpoint = null
        repo.creativeStudioEndpoint = null
        repo.analyticsConfig = null
        repo.aIdealConfig = null
        repo.rmnConfig = null
        // The data collector config is reset to a default instance instead of null, so readers
        // always get an object.
        repo.dataCollectorConfig = DataCollectorConfig()
    }

    private fun saveRemoteConfig(context: Context, remoteConfig: RemoteConfig?) {
        val repo = SdkPreferences(context)
        repo.dbackEndpoint = remoteConfig?.endpoints?.deviceBackendEndpoint
        repo.userEndpoint = remoteConfig?.endpoints?.userServerEndpoint
        repo.recommendationEndpoint = remoteConfig?.endpoints?.recommendationEndpoint
        repo.personalizationEndpoint = remoteConfig?.endpoints?.personalizationEndpoint
        repo.creativeStudioEndpoint = remoteConfig?.endpoints?.creativeStudioEndpoint
        repo.analyticsConfig = remoteConfig?.analyticsConfig
        repo.aIdealConfig = remoteConfig?.aIdealConfig
        repo.rmnConfig = remoteConfig?.rmnConfig
        repo.dataCollectorConfig = remoteConfig?.dataCollectorConfig ?: DataCollectorConfig()
    }

    private fun onFetchSuccess(context: Context, remoteConfig: RemoteConfig?) {
        MinevelLogger.Loggers.d("finish fetching remote config")

        saveRemoteConfig(context, remoteConfig)
        fixedSuccessCallback?.invoke(remoteConfig)
        // The pending failure callbacks are discarded unrun, since this request succeeded.
        failureCallbacks.clear()

        // The set is copied and cleared before running, so one throwing callback is only logged
        // and does not stop the rest.
        val callbacks = ArrayList(successCallbacks)
        successCallbacks.clear()

        callbacks.forEach { callback ->
            try {
                callback(remoteConfig)
            } catch (ex: Throwable) {
                MinevelLogger.Loggers.d("execute success runnable failed: %s", callback)
            }
        }
    }

    private fun onFetchFailure(context: Context, error: Throwable?) {
        clearRemoteConfig(context)

        fixedErrorCallback?.invoke(error)

        // The pending success callbacks are discarded unrun.
        successCallbacks.clear()

        val callbacks = ArrayList(failureCallbacks)
        failureCallbacks.clear()

        callbacks.forEach { callback ->
            try {
                callback(error)
            } catch (ex: Throwable) {
                MinevelLogger.Loggers.d("execute failed runnable failed: %s", callback)
            }
        }
    }

    fun hasCachedConfig(context: Context): Boolean {
        // The cache counts as present only when the device backend endpoint is non-empty, whatever
        // the other stored fields hold.
        return !SdkPreferences(context).dbackEndpoint.isNullOrEmpty()
    }

    fun fetchRemoteConfig(
        context: Context,
        appId: String,
        ignoreCoolDown: Boolean,
        successCallback: ((RemoteConfig?) -> Unit)?,
        failedCallback: ((Throwable?) -> Unit)?
    ) {
        // Coalesces calls: these callbacks run when the request already in flight completes.
        if (fetching) {
            MinevelLogger.Loggers.d("fetch remote config and is fetching")
            successCallback?.let { successCallbacks.add(it) }
            failedCallback?.let { failureCallbacks.add(it) }
            return
        }

        val prefs = SdkUtils.preferences(context)
        val now = SdkUtils.currentTimeSeconds()
        val lastFetchTimeSeconds = prefs.getLong("lastFetchRemoteConfigTime", 0)
        // With the last fetch at 1000 and now at 20000, 19000 < 43200, so the cached JSON is used
        // if present. With no cached JSON the call falls through to a real fetch.
        if (!ignoreCoolDown && now - lastFetchTimeSeconds < coolDownSeconds) {
            val cached = prefs.getString("remoteConfig", null)?.let { RemoteConfig.fromJson(it) }
            if (cached != null) {
                MinevelLogger.Loggers.d("fetch remote config and is cool down")
                successCallback?.invoke(cached)
                return
            }
            MinevelLogger.Loggers.d("fetch remote config and is cool down (continue)")
        }

        val restClient = MinevelCore.instance.restClient

        val endpoint = MinevelCore.remoteConfigEndpoint

        val flavor = MinevelCore.flavor
        // An endpoint set on MinevelCore wins; otherwise the URL depends on whether the flavor is
        // "staging".
        val url = if (endpoint.isNullOrEmpty()) {
            if (flavor == "staging")
                "https://staging.config.example/mobile"
            else
                "https://config.example/mobile"
        } else {
            endpoint
        }

        MinevelLogger.Loggers.d("start fetching remote config: %s, %s", flavor, url)

        fetching = true
        successCallback?.let { successCallbacks.add(it) }
        failedCallback?.let { failureCallbacks.add(it) }

        val fetch = RemoteConfigFetchRequest(url, appId, restClient)
        fetch.fetch({
            with(prefs.edit()) {
                // A null config is stored as "{}" and still stamps the fetch time, so it starts a
                // new cool-down.
                putString("remoteConfig", (it?.toJson() ?: JSONObject()).toString())
                putLong("lastFetchRemoteConfigTime", now)
                apply()
            }
            // Cleared before the callbacks run, so a fetch started from within a callback is
            // answered by a request of its own.
            fetching = false

            if (it != null) {
                onFetchSuccess(context, it)
            } else {
                MinevelLogger.Loggers.d("failed fetching remote config")
                onFetchFailure(context, null)
            }
        }, { error ->
            // retry after the throttle interval instead of the full cool-down
            with(prefs.edit()) {
                // With now at 100000 this stores 58600. A call at 101800 computes 101800 - 58600 =
                // 43200, which is not below the cool-down, so it fetches again.
                putLong("lastFetchRemoteConfigTime", now - coolDownSeconds + throttleSeconds)
                apply()
            }
            fetching = false

            onFetchFailure(context, error)
        })
    }

    fun exportBackup(context: Context): Map<String, Any?> {
        val repo = SdkPreferences(context)
        // The keys here must match those read by importBackup, and the linked map keeps them in
        // this order.
        return linkedMapOf(
            "deviceBackendEndpoint" to repo.dbackEndpoint,
            "userServerEndpoint" to repo.userEndpoint,
            "recommendationEndpoint" to repo.recommendationEndpoint,
            "personalizationEndpoint" to repo.personalizationEndpoint,
            "creativeStudioEndpoint" to repo.creativeStudioEndpoint,
            "analytics" to repo.analyticsConfig,
            "aiDealConfig" to repo.aIdealConfig,
            "rmnConfig" to repo.rmnConfig,
            "dataCollector" to repo.dataCollectorConfig,
        )
    }

    fun importBackup(context: Context, backupItems: Map<String, Any?>) {
        val repo = SdkPreferences(context)
        // Safe casts mean a missing key or a value of the wrong type stores null rather than
        // throwing.
        repo.dbackEndpoint = backupItems["deviceBackendEndpoint"] as? String
        repo.userEndpoint = backupItems["userServerEndpoint"] as? String
        repo.recommendationEndpoint = backupItems["recommendationEndpoint"] as? String
        repo.personalizationEndpoint = backupItems["personalizationEndpoint"] as? String
        repo.creativeStudioEndpoint = backupItems["creativeStudioEndpoint"] as? String
        repo.analyticsConfig = backupItems["analytics"] as? AnalyticsConfig
        repo.aIdealConfig = backupItems["aiDealConfig"] as? AIdealConfig
        repo.rmnConfig = backupItems["rmnConfig"] as? RmnConfig
        // "as?" binds tighter than "?:", so a missing or mistyped value falls back to a default
        // DataCollectorConfig.
        repo.dataCollectorConfig = backupItems["dataCollector"] as? DataCollectorConfig ?: DataCollectorConfig()
    }
}
