/*
 * Fetches a remote configuration, caches its JSON and fetch time in shared preferences, and copies
 * its endpoints and feature settings into PreferenceRepository. fetchRemoteConfig first checks an
 * in-flight flag, then a cool-down that can serve the cached config, then starts a network request
 * through RemoteConfigRemoteService. Callers arriving while a request runs are queued in
 * synchronized sets. The service result goes to handleSuccess or handleError, which write or clear
 * the stored values, call the fixed constructor callback, then drain the matching queue under the
 * lock and reset the flag. backupRemoteConfig and restoreRemoteConfig snapshot and rewrite the
 * same stored fields as a map.
 */
package com.minevel.internal

import android.content.Context
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.remoteconfig.AiDealConfig
import com.minevel.aiqua.sdk.remoteconfig.Analytics
import com.minevel.aiqua.sdk.remoteconfig.DataCollector
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfig
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfigRemoteService
import com.minevel.aiqua.sdk.remoteconfig.RmnConfig
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger.Loggers
import com.syleza.qg.BuildConfig
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * - update data to shared preferences
 */
class RemoteConfigManager(
    private val fixedSuccessCallback: ((RemoteConfig) -> Unit)?,
    private val fixedErrorCallback: ((Throwable?) -> Unit)?
) {

    private val successCallbacks = Collections.synchronizedSet<((RemoteConfig) -> Unit)?>(HashSet())
    private val failedCallbacks = Collections.synchronizedSet<((Throwable?) -> Unit)?>(HashSet())

    /**
     * Read and written only inside synchronized(this); true from the moment a network fetch is
     * started until handleSuccess or handleError resets it.
     */
    private var fetching: Boolean = false

    /**
     * A stored device backend endpoint is taken as proof that a config was applied; handleError
     * clears it, so after a failed fetch this returns false.
     */
    fun hasBeenFetched(context: Context): Boolean {
        val preferenceRepository = PreferenceRepository(context)
        return !preferenceRepository.deviceBackendEndpoint.isNullOrEmpty()
    }

    fun fetchRemoteConfig(context: Context, appId: String, ignoreCoolDown: Boolean, successCallback: ((RemoteConfig) -> Unit)?, failedCallback: ((Throwable?) -> Unit)?) {
        // This check runs before preferences are read, so a caller arriving during a fetch is
        // queued even when the cool-down would have served the cache.
        synchronized(this) {
            if (fetching) {
                Loggers.d("fetch remote config and is fetching")
                successCallback?.let { successCallbacks.add(it) }
                failedCallback?.let { failedCallbacks.add(it) }
                return
            }
        }

        val pref = Utility.getSharedPreferences(context)
        val now = Utility.getCurrentTimeInSeconds()
        val lastFetchTimeSeconds = pref.getLong(PREF_KEY_LAST_FETCH_REMOTE_CONFIG_TIME_SECONDS, 0L)

        // Example: last fetch at 1000, now 4600, elapsed 3600 < 43200, so the cached config is
        // tried; ignoreCoolDown skips this branch entirely.
        if (!ignoreCoolDown && ((now - lastFetchTimeSeconds) < COOL_DOWN_FETCH_REMOTE_CONFIG_SECONDS)) {

            val json = pref.getString(PREF_KEY_REMOTE_CONFIG, null)
            // If no JSON is cached or fromJSON yields null, execution falls through to a network
            // fetch despite the cool-down.
            val remoteConfig = json?.let { RemoteConfig.fromJSON(it) }

            if (remoteConfig != null) {
                if (BuildConfig.DEBUG) {
                    Loggers.d("fetch remote config and is cool down: %s", remoteConfig)
                } else {
                    Loggers.d("fetch remote config and is cool down")
                }

                // Served synchronously on the calling thread; fixedSuccessCallback is not invoked
                // and PreferenceRepository is not rewritten on this path.
                successCallback?.invoke(remoteConfig)
                return
            }

            Loggers.d("fetch remote config and is cool down (continue)")
        }

        val restClient = MinevelSdk.get().restClient
        val remoteConfigEndpoint = MinevelSdk.remoteConfigEndpoint
        // A non-empty configured endpoint wins; otherwise flavor "staging" selects the staging URL
        // and any other flavor the production URL.
        val url = when {
            remoteConfigEndpoint.isNullOrEmpty() -> if (MinevelSdk.flavor == "staging") URL_STAGING else URL_PRODUCTION
            else -> remoteConfigEndpoint
        }

        Loggers.d("start fetching remote config: %s, %s", MinevelSdk.flavor, url)

        // Checked again because another thread may have started a fetch since the first check;
        // only the thread that sets the flag here proceeds to the request.
        synchronized(this) {
            if (fetching) {
                successCallback?.let { successCallbacks.add(it) }
                failedCallback?.let { failedCallbacks.add(it) }
                return
            }
            fetching = true
            successCallbacks.add(successCallback)
            failedCallbacks.add(failedCallback)
        }

        // The stored fetch time is now, captured before the request, not the completion time.
        RemoteConfigRemoteService(url, appId, restClient).fetchRemoteConfig({ remoteConfig ->

            pref.edit()
                .putString(PREF_KEY_REMOTE_CONFIG, remoteConfig?.toJson()?.toString() ?: JSONObject().toString())
                .putLong(PREF_KEY_LAST_FETCH_REMOTE_CONFIG_TIME_SECONDS, now)
                .apply()

            // A null config is routed to the error path, but unlike the error lambda the fetch
            // time is left at now rather than backdated.
            when (remoteConfig) {
                null -> {
                    Loggers.d("failed fetching remote config")
                    handleError(context, null)
                }

                else -> {
                    handleSuccess(context, remoteConfig)
                }
            }

            // The flag is cleared inside handleSuccess / handleError before the queued callbacks run.

        }, { err ->
            Loggers.d(err, "failed fetching remote config")
            // backdate the last fetch time so the next attempt is allowed after the retry interval
            pref.edit()
                .putString(PREF_KEY_REMOTE_CONFIG, JSONObject().toString())
                .putLong(PREF_KEY_LAST_FETCH_REMOTE_CONFIG_TIME_SECONDS, now - COOL_DOWN_FETCH_REMOTE_CONFIG_SECONDS + RETRY_FETCH_REMOTE_CONFIG_INTERVAL_SECONDS)
                .apply()

            // The stored time is now − 43200 + 1800, so elapsed time is already 41400 and the
            // cool-down ends 1800 seconds (30 minutes) later.
            handleError(context, err)
        })
    }

    /**
     * Keys here must match those read in restoreRemoteConfig, since the map is the only link
     * between the two.
     */
    fun backupRemoteConfig(context: Context): Map<String, Any?> {
        val pref = PreferenceRepository(context)

        val backup: MutableMap<String, Any?> = mutableMapOf()
        backup["deviceBackendEndpoint"] = pref.deviceBackendEndpoint
        backup["userServerEndpoint"] = pref.userServerEndpoint
        backup["recommendationEndpoint"] = pref.recommendationEndpoint
        backup["personalizationEndpoint"] = pref.personalizationEndpoint
        backup["creativeStudioEndpoint"] = pref.creativeStudioEndpoint
        backup["analytics"] = pref.analytics
        backup["aiDealConfig"] = pref.aiDealConfig
        backup["rmnConfig"] = pref.rmnConfig
        backup["dataCollector"] = pref.dataCollector

        if (BuildConfig.DEBUG) {
            backup.forEach { (key, value) ->
                Loggers.d("backup remote config: %s -> %s", key, value)
            }
        }

        return backup
    }

    fun restoreRemoteConfig(context: Context, backupItems: Map<String, Any?>) {

        if (BuildConfig.DEBUG) {
            backupItems.forEach { (key, value) ->
                Loggers.d("restore remote config: %s -> %s", key, value)
            }
        }

        val pref = PreferenceRepository(context)
        // With as?, a missing key or a value of another type stores null; only dataCollector falls
        // back to a default DataCollector().
        pref.deviceBackendEndpoint = backupItems["deviceBackendEndpoint"] as? String
        pref.userServerEndpoint = backupItems["userServerEndpoint"] as? String
        pref.recommendationEndpoint = backupItems["recommendationEndpoint"] as? String
        pref.personalizationEndpoint = backupItems["personalizationEndpoint"] as? String
        pref.creativeStudioEndpoint = backupItems["creativeStudioEndpoint"] as? String
        pref.analytics = backupItems["analytics"] as? Analytics
        pref.aiDealConfig = backupItems["aiDealConfig"] as? AiDealConfig
        pref.rmnConfig = backupItems["rmnConfig"] as? RmnConfig
        pref.dataCollector = backupItems["dataCollector"] as? DataCollector ?: DataCollector()
    }

    /**
     * Every field is overwritten, so one absent from the new config clears the stored value
     * instead of keeping the old one.
     */
    private fun updateRemoteConfig(context: Context, remoteConfig: RemoteConfig?) {
        val pref = PreferenceRepository(context)
        pref.deviceBackendEndpoint = remoteConfig?.endpoints?.dback
        pref.userServerEndpoint = remoteConfig?.endpoints?.user
        pref.recommendationEndpoint = remoteConfig?.endpoints?.recommendation
        pref.personalizationEndpoint = remoteConfig?.endpoints?.personalization
        pref.creativeStudioEndpoint = remoteConfig?.endpoints?.cstudio
        pref.analytics = remoteConfig?.analytics
        pref.aiDealConfig = remoteConfig?.aiDeal
        pref.rmnConfig = remoteConfig?.retailMediaNetwork
        pref.dataCollector = remoteConfig?.dataCollector ?: DataCollector()
    }

    /**
     * Writes the same values updateRemoteConfig would for a null config, leaving dataCollector as
     * a default instance rather than null.
     */
    private fun clearRemoteConfig(context: Context) {
        val pref = PreferenceRepository(context)
        pref.deviceBackendEndpoint = null
        pref.userServerEndpoint = null
        pref.recommendationEndpoint = null
        pref.personalizationEndpoint = null
        pref.creativeStudioEndpoint = null
        pref.analytics = null
        pref.aiDealConfig = null
        pref.rmnConfig = null
        pref.dataCollector = DataCollector()
    }

    /**
     * Preferences are updated before any callback runs, so callbacks read the new values from
     * PreferenceRepository.
     */
    private fun handleSuccess(context: Context, remoteConfig: RemoteConfig) {
        if (BuildConfig.DEBUG) {
            Loggers.d("finish fetching remote config: %s", remoteConfig)
        } else {
            Loggers.d("finish fetching remote config")
        }

        updateRemoteConfig(context, remoteConfig)

        fixedSuccessCallback?.invoke(remoteConfig)
        // Each queued caller receives exactly one outcome, so the other side's callbacks are
        // dropped.
        // Copying before clearing means callbacks queued during iteration wait for the next fetch.
        val tasks = synchronized(this) {
            failedCallbacks.clear()
            val copied = ArrayList(successCallbacks)
            successCallbacks.clear()
            fetching = false
            copied
        }

        // An exception from one queued callback is logged and swallowed so the remaining callbacks
        // still run.
        tasks.forEach { task ->
            try {
                task?.invoke(remoteConfig)
            } catch (err: Throwable) {
                Loggers.d("execute success runnable failed: %s", task)
            }
        }
    }

    /**
     * Mirrors handleSuccess: stored values are cleared first, then the fixed callback runs, then
     * the failure queue is drained.
     */
    private fun handleError(context: Context, err: Throwable?) {
        clearRemoteConfig(context)

        fixedErrorCallback?.invoke(err)

        val tasks = synchronized(this) {
            successCallbacks.clear()
            val copied = ArrayList(failedCallbacks)
            failedCallbacks.clear()
            fetching = false
            copied
        }

        // Callbacks run outside the lock, so one of them may start a new fetch without
        // deadlocking.
        tasks.forEach { task ->
            try {
                task?.invoke(err)
            } catch (err: Throwable) {
                Loggers.d("execute failed runnable failed: %s", task)
            }
        }
    }

    companion object {

        private const val URL_PRODUCTION = "https://config.remote.example/mobile"
        private const val URL_STAGING = "https://staging.remote.example/mobile"

        private const val PREF_KEY_REMOTE_CONFIG = "remoteConfig"
        private const val PREF_KEY_LAST_FETCH_REMOTE_CONFIG_TIME_SECONDS = "lastFetchRemoteConfigTime"

        /**
         * 12 hours, i.e. 43200 seconds between network fetches unless ignoreCoolDown is set.
         */
        internal val COOL_DOWN_FETCH_REMOTE_CONFIG_SECONDS: Long = TimeUnit.HOURS.toSeconds(12)
        /**
         * 30 minutes, i.e. 1800 seconds; used only to backdate the fetch time after a request
         * error.
         */
        internal val RETRY_FETCH_REMOTE_CONFIG_INTERVAL_SECONDS: Long = TimeUnit.MINUTES.toSeconds(30)
    }
}
