/*
 * Fetches the SDK's remote configuration at most once per cool-down window, keeps the raw JSON and
 * fetch time in the default preferences, and copies the parsed sections into PreferenceStore.
 * fetchRemoteConfig is the entry point: it answers from the cached JSON, queues the caller's
 * callbacks onto a fetch already in flight, or starts a RemoteConfigFetcher. The fetcher's result
 * goes to onFetchSuccess or onFetchFailure, which write or clear the stored sections, call the
 * fixed constructor callback, then drain the queued callbacks of their own kind. The isFetching
 * flag and both callback sets are shared state guarded by the instance monitor. exportBackup and
 * restoreBackup move the same stored sections out to a map and back.
 */
package com.minevel.internal

import android.content.Context
import com.minevel.aiqua.sdk.remoteconfig.AiDealConfig
import com.minevel.aiqua.sdk.remoteconfig.Analytics
import com.minevel.aiqua.sdk.remoteconfig.DataCollector
import com.minevel.aiqua.sdk.remoteconfig.EventStorage
import com.minevel.aiqua.sdk.remoteconfig.RecommendationConfig
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfig
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfigFetcher
import com.minevel.aiqua.sdk.remoteconfig.RmnConfig
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger
import com.minevel.common.remoteconfig.GeofenceConfig
import org.json.JSONObject
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * The constructor callbacks run on every network outcome, before any per-call callback, and are
 * never queued or cleared.
 */
internal class RemoteConfigManager(
    private val fixedSuccessCallback: ((RemoteConfig?) -> Unit)?,
    private val fixedErrorCallback: ((Throwable?) -> Unit)?
) {

    companion object {
        // cache for 12 hours
        private val CACHE_TTL_SECONDS = TimeUnit.HOURS.toSeconds(12)
        /**
         * 30 minutes is 1800 seconds, used to shorten the cool-down after a network error.
         */
        private val FAILURE_RETRY_SECONDS = TimeUnit.MINUTES.toSeconds(30)
    }

    private var isFetching = false

    /**
     * A set, so the same lambda instance queued twice runs once per fetch; entries may be null and
     * are invoked with ?.
     */
    private val successCallbacks: MutableSet<((RemoteConfig?) -> Unit)?> = Collections.synchronizedSet(HashSet())
    private val failureCallbacks: MutableSet<((Throwable?) -> Unit)?> = Collections.synchronizedSet(HashSet())

    /**
     * A null config writes null to every section except dataCollector, which falls back to a
     * default DataCollector().
     */
    private fun saveConfig(context: Context, remoteConfig: RemoteConfig?) {
        val preferenceStore = PreferenceStore(context)
        preferenceStore.dbackEndpoint = remoteConfig?.endpoints?.dbackEndpoint
        preferenceStore.userEndpoint = remoteConfig?.endpoints?.userEndpoint
        preferenceStore.recommendationEndpoint = remoteConfig?.endpoints?.recommendationEndpoint
        preferenceStore.creativeStudioEndpoint = remoteConfig?.endpoints?.cstudioEndpoint
        preferenceStore.analytics = remoteConfig?.analytics
        preferenceStore.aidealConfig = remoteConfig?.aiDeal
        preferenceStore.rmnConfig = remoteConfig?.retailMediaNetwork
        preferenceStore.dataCollector = remoteConfig?.dataCollector ?: DataCollector()
        preferenceStore.eventStorage = remoteConfig?.eventStorage
        preferenceStore.recommendationConfig = remoteConfig?.recommendation
        preferenceStore.geofence = remoteConfig?.geofence
    }

    private fun clearStoredConfig(context: Context) {
        val preferenceStore = PreferenceStore(context)
        preferenceStore.dbackEndpoint = null
        preferenceStore.userEndpoint = null
        preferenceStore.recommendationEndpoint = null
        preferenceStore.creativeStudioEndpoint = null
        preferenceStore.analytics = null
        preferenceStore.aidealConfig = null
        preferenceStore.rmnConfig = null
        // Reset to a default instance rather than null, matching the fallback in saveConfig and
        // restoreBackup.
        preferenceStore.dataCollector = DataCollector()
        preferenceStore.eventStorage = null
        preferenceStore.recommendationConfig = null
        preferenceStore.geofence = null
    }

    private fun onFetchSuccess(context: Context, remoteConfig: RemoteConfig?) {
        MinevelLogger.Loggers.d("finish fetching remote config")

        saveConfig(context, remoteConfig)

        fixedSuccessCallback?.invoke(remoteConfig)
        // The callbacks are copied and cleared under the lock so they run without holding it; a
        // new fetch may start and queue while they run.
        val tmpSuccessCallbacks = synchronized(this) {
            // Failure callbacks from the same fetch are dropped because this outcome is a success.
            failureCallbacks.clear()
            val snapshot = ArrayList<((RemoteConfig?) -> Unit)?>(successCallbacks)
            successCallbacks.clear()
            isFetching = false
            snapshot
        }
        for (runnable in tmpSuccessCallbacks) {
            // Each callback is isolated: one that throws is only logged and the rest still run.
            runCatching { runnable?.invoke(remoteConfig) }
                .onFailure { MinevelLogger.Loggers.d("execute success runnable failed: %s", runnable) }
        }
    }

    /**
     * error is null when the fetcher returned no config rather than raising an error.
     */
    private fun onFetchFailure(context: Context, error: Throwable?) {
        clearStoredConfig(context)

        fixedErrorCallback?.invoke(error)
        val tmpFailedCallbacks = synchronized(this) {
            successCallbacks.clear()
            val snapshot = ArrayList<((Throwable?) -> Unit)?>(failureCallbacks)
            failureCallbacks.clear()
            isFetching = false
            snapshot
        }
        for (runnable in tmpFailedCallbacks) {
            runCatching { runnable?.invoke(error) }
                .onFailure { MinevelLogger.Loggers.d("execute failed runnable failed: %s", runnable) }
        }
    }

    fun hasStoredConfig(context: Context): Boolean {
        // An empty string counts as no stored config, just like null.
        return !PreferenceStore(context).dbackEndpoint.isNullOrEmpty()
    }

    @Synchronized
    fun fetchRemoteConfig(context: Context,
                          appId: String,
                          ignoreCoolDown: Boolean,
                          successCallback: ((RemoteConfig?) -> Unit)?,
                          failedCallback: ((Throwable?) -> Unit)?) {

        // A caller arriving mid-fetch gets its callbacks run when that fetch ends; the cool-down
        // is not checked for it.
        if (isFetching) {
            MinevelLogger.Loggers.d("fetch remote config and is fetching")
            successCallback?.let { successCallbacks.add(it) }
            failedCallback?.let { failureCallbacks.add(it) }
            return
        }

        val prefs = AiquaSdk.getDefaultPreferences(context)

        val nowSeconds = AiquaSdk.currentTimeSeconds()
        val lastFetchTime: Long = prefs.getLong("lastFetchRemoteConfigTime", 0)
        // Example: last fetch at 1000, now 40000, difference 39000 < 43200, so the cached JSON is
        // tried. ignoreCoolDown skips this branch entirely.
        if (!ignoreCoolDown && nowSeconds - lastFetchTime < CACHE_TTL_SECONDS) {
            // in cool down period
            val configString: String? = prefs.getString("remoteConfig", null)
            val remoteConfig: RemoteConfig? =
                if (configString != null) RemoteConfig.parser.parse(configString) else null
            // The cache path returns only when the stored string parses to a non-null config; it
            // calls successCallback directly and never calls failedCallback or the fixed
            // callbacks.
            if (remoteConfig != null) {
                MinevelLogger.Loggers.d("fetch remote config and is cool down")
                successCallback?.invoke(remoteConfig)
                return
            } else {
                MinevelLogger.Loggers.d("fetch remote config and is cool down (continue)")
            }
        }

        val restClient = InternalSdkManager.getInstance().restClient
        // A configured endpoint takes precedence; otherwise the choice depends on whether the
        // flavor is exactly "staging".
        val remoteConfigEndpoint = if (!InternalSdkManager.getRemoteConfigEndpoint().isNullOrEmpty()) {
            InternalSdkManager.getRemoteConfigEndpoint()!!
        } else if (InternalSdkManager.flavor == "staging") {
            "https://aiqua-stg-qgraph.s3.ap-southeast-1.amazonaws.com/mobile"
        } else {
            "https://config.aiqua.io/mobile"
        }


        MinevelLogger.Loggers.d("start fetching remote config: %s, %s", InternalSdkManager.flavor, remoteConfigEndpoint)

        // The flag is set before the request starts, so calls arriving during the request are
        // queued. It is cleared when the queued callbacks are taken, before they run.
        isFetching = true
        // Queued even when null, and added before the request so onFetchSuccess or onFetchFailure
        // drains them with the others.
        successCallbacks.add(successCallback)
        failureCallbacks.add(failedCallback)

        val remoteConfigFetcher = RemoteConfigFetcher(remoteConfigEndpoint, appId, restClient)
        // Both the JSON and the fetch time are written before dispatch, so the next call's
        // cool-down check sees this fetch.
        remoteConfigFetcher.start({ parsedConfig ->

            prefs.edit()
                .putString("remoteConfig", parsedConfig?.toJson5()?.toString() ?: JSONObject().toString())
                .putLong("lastFetchRemoteConfigTime", nowSeconds)
                .apply()

            // A null parsed config is routed to the failure path, yet the preferences already hold
            // "{}" with the full 12-hour timestamp.
            if (parsedConfig != null) {
                onFetchSuccess(context, parsedConfig)
            } else {
                MinevelLogger.Loggers.d("failed fetching remote config")
                onFetchFailure(context, null)
            }

        }) { error ->
            MinevelLogger.Loggers.d(error, "failed fetching remote config")

            val storedConfig = JSONObject().toString()
            // Example: now 100000 gives 100000 - 43200 + 1800 = 58600; a later call sees now -
            // 58600 < 43200 only until 101800, so the cool-down branch is entered for 30 minutes
            // instead of 12 hours.
            val safeLastFetchSeconds = nowSeconds - CACHE_TTL_SECONDS + FAILURE_RETRY_SECONDS
            prefs.edit()
                .putString("remoteConfig", storedConfig)
                .putLong("lastFetchRemoteConfigTime", safeLastFetchSeconds)
                .apply()
            onFetchFailure(context, error)
        }
    }

    /**
     * The map keys differ from the PreferenceStore property names; restoreBackup reads the same
     * keys back.
     */
    fun exportBackup(context: Context): Map<String, Any?> {
        val preferenceStore = PreferenceStore(context)
        val backupItems = mutableMapOf<String, Any?>()
        backupItems["deviceBackendEndpoint"] = preferenceStore.dbackEndpoint
        backupItems["userServerEndpoint"] = preferenceStore.userEndpoint
        backupItems["recommendationEndpoint"] = preferenceStore.recommendationEndpoint
        backupItems["creativeStudioEndpoint"] = preferenceStore.creativeStudioEndpoint
        backupItems["analytics"] = preferenceStore.analytics
        backupItems["aiDealConfig"] = preferenceStore.aidealConfig
        backupItems["rmnConfig"] = preferenceStore.rmnConfig
        backupItems["dataCollector"] = preferenceStore.dataCollector
        backupItems["eventStorage"] = preferenceStore.eventStorage
        backupItems["recommendationConfig"] = preferenceStore.recommendationConfig
        backupItems["geofence"] = preferenceStore.geofence
        return backupItems
    }

    /**
     * Missing keys or values of the wrong type become null through as?, except dataCollector,
     * which falls back to a default DataCollector().
     */
    fun restoreBackup(context: Context, backupItems: Map<String, Any?>) {
        val preferenceStore = PreferenceStore(context)
        preferenceStore.dbackEndpoint = backupItems["deviceBackendEndpoint"] as? String
        preferenceStore.userEndpoint = backupItems["userServerEndpoint"] as? String
        preferenceStore.recommendationEndpoint = backupItems["recommendationEndpoint"] as? String
        preferenceStore.creativeStudioEndpoint = backupItems["creativeStudioEndpoint"] as? String
        preferenceStore.analytics = backupItems["analytics"] as? Analytics
        preferenceStore.aidealConfig = backupItems["aiDealConfig"] as? AiDealConfig
        preferenceStore.rmnConfig = backupItems["rmnConfig"] as? RmnConfig
        preferenceStore.dataCollector = (backupItems["dataCollector"] as? DataCollector) ?: DataCollector()
        preferenceStore.eventStorage = backupItems["eventStorage"] as? EventStorage
        preferenceStore.recommendationConfig = backupItems["recommendationConfig"] as? RecommendationConfig
        preferenceStore.geofence = backupItems["geofence"] as? GeofenceConfig
    }
}
