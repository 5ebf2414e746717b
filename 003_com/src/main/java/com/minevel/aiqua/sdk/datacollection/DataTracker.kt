package com.minevel.aiqua.sdk.datacollection

import android.content.Context
import android.content.SharedPreferences

import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.Utility
import com.minevel.common.MinevelLogger
import com.minevel.sdk.data.DataTrackingConfig

import java.lang.ref.WeakReference

/**
 * This class is used to set the tracking config for each data tracker.
 */
internal class DataTracker(context: Context, private val dataCollector: DataCollector?, private val name: String? = "default") {
    /**
     * The context is held weakly. Once it is collected, reads return default config and saves do
     * nothing.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * With this constructor name is null, so preference keys are prefixed "null." rather than
     * "default.".
     */
    public constructor(context: Context, dataCollector: DataCollector?) : this(context, dataCollector, null)

    /**
     * The data tracking config
     *
     * @property collectLocation: A BOOLEAN value.
     * - Default is false. When turned on, the SDK will collect the device's current
     * location.
     * @property collectAaid: A BOOLEAN value.
     * When enabled, the Google Advertising ID (AAID) is collected from the device.
     * @property autoTrackUriOpened: A BOOLEAN value.
     * When enabled, opened URIs are tracked automatically.
     */
    public var config: DataTrackingConfig
        get() {
            // Each read builds a fresh config from preferences and links it back to this tracker.
            val config = trackerConfig
            config.tracker = this
            return config
        }
        set(value) {
            val previousConfig = trackerConfig
            MinevelLogger.Loggers.d("Set the tracking config: %s", value)
            saveTrackerConfig(value)
            // collectAaid is triggered only when the stored AAID flag actually changes.
            if (previousConfig.collectAaid != value.collectAaid) {
                dataCollector?.collectAaid(true)
            }
        }

    private fun saveTrackerConfig(config: DataTrackingConfig) {
        val context = contextRef.get() ?: return

        with(getPreferences(context)) {
            // commit() writes synchronously, so the cache clear and device-detail upload run only
            // after the new flags are persisted.
            val committed = edit()
                .putBoolean("$name.$KEY_LOCATION", config.collectLocation)
                .putBoolean("$name.$KEY_AAID", config.collectAaid)
                .putBoolean("$name.$KEY_AUTO_TRACK_URI_OPENED", config.autoTrackUriOpened)
                .commit()
            if (committed) {
                Coordinator.getInstance(context).clearCachedUserDetails();
                Utility.sendDeviceDetails(context);
            } else {
                MinevelLogger.Loggers.w("Failed to commit PII config change to sharePreference")
            }
        }
    }

    /**
     * The defaults when nothing is stored are: location off, AAID on, and URI-opened tracking on.
     */
    private val trackerConfig: DataTrackingConfig
        get() {
            val context = contextRef.get() ?: return DataTrackingConfig()

            with(getPreferences(context)) {
                val collectLocation = getBoolean("$name.$KEY_LOCATION", false)
                val collectAaid = getBoolean("$name.$KEY_AAID", true)
                val autoTrackUriOpened = getBoolean("$name.$KEY_AUTO_TRACK_URI_OPENED", true)
                return DataTrackingConfig(collectLocation, collectAaid, autoTrackUriOpened)
            }
        }

    private fun getPreferences(context: Context): SharedPreferences {
        return Utility.getSharedPreferences(context, PREFERENCES_NAME)
    }

    public companion object {
        public const val PREFERENCES_NAME = "com.syleza.sdk.data_trackers"
        private const val KEY_LOCATION = "location"
        private const val KEY_AAID = "aaid"
        private const val KEY_AUTO_TRACK_URI_OPENED = "auto_track_uri_opened"
    }


}
