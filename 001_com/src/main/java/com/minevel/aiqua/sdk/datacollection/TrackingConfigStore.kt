/*
 * Stores a three-flag data tracking config in shared preferences under keys built from the prefix,
 * and hands it out on request. getConfig reads the stored flags into a fresh config on each call.
 * setConfig first reads the old value, then writes the new one synchronously and, on success,
 * tells the event tracker and SDK utilities to refresh. A change to the advertising id flag also
 * forces the data collector to fetch the id again.
 */
package com.minevel.aiqua.sdk.datacollection

import android.content.Context
import android.content.SharedPreferences

import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.sdk.data.DataTrackingConfig

import java.lang.ref.WeakReference

internal class TrackingConfigStore constructor(context: Context, private val dataCollector: DataCollector?, private val prefix: String?) {

    companion object {
        const val PREFERENCES_NAME = "com.syleza.sdk.data_trackers"
    }

    /**
     * Leaves prefix null, which Kotlin string templates render as "null", so the keys become
     * "null.location" and so on.
     */
    constructor(context: Context, dataCollector: DataCollector?) : this(context, dataCollector, null)

    /**
     * Held weakly: once the context is collected, loads return a default config and saves are
     * skipped.
     */
    private val contextRef = WeakReference(context)

    private fun saveConfig(config: DataTrackingConfig) {
        val context = contextRef.get() ?: return
        // commit is synchronous, so its result is known before the tracker and SDK are told to
        // refresh; a failed write is only logged.
        val success = getPreferences(context)
                .edit()
                .putBoolean("$prefix.location", config.collectLocation)
                .putBoolean("$prefix.aaid", config.collectAaid)
                .putBoolean("$prefix.auto_track_uri_opened", config.autoTrackUriOpened)
                .commit()

        if (success) {
            EventTracker.getInstance(context).refreshTrackingConfig()
            SdkUtils.onTrackingConfigChanged(context)
        } else {
            Loggers.w("Failed to commit PII config change to sharePreference")
        }
    }

    private fun loadConfig(): DataTrackingConfig {
        val context = contextRef.get() ?: return DataTrackingConfig()
        val prefs = getPreferences(context)
        // Missing keys fall back to location off, advertising id on and automatic URI tracking on.
        val collectLocation = prefs.getBoolean("$prefix.location", false)
        val collectAaid = prefs.getBoolean("$prefix.aaid", true)
        val autoTrackUriOpened = prefs.getBoolean("$prefix.auto_track_uri_opened", true)
        return DataTrackingConfig(
            collectLocation = collectLocation,
            collectAaid = collectAaid,
            autoTrackUriOpened = autoTrackUriOpened
        )
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return SdkUtils.getSharedPreferences(context, PREFERENCES_NAME)
    }


    fun getConfig(): DataTrackingConfig {
        return loadConfig().apply {
            this.tracker = this@TrackingConfigStore
        }
    }

    fun setConfig(value: DataTrackingConfig) {
        // Read before saving so the old advertising id flag can be compared with the new one.
        val oldValue = loadConfig()
        Loggers.d("Set the tracking config: %s", value)

        saveConfig(value)

        if (oldValue.collectAaid != value.collectAaid) {
            dataCollector?.requestAdvertisingId(force = true)
        }
    }
}
