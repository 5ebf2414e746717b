/*
 * Stores three tracking switches in shared preferences under keys prefixed with the namespace. The
 * context is held only weakly, so once it is gone a read returns a default config and a write is
 * skipped. setConfig reads the old values first, then writes the new ones, and when the
 * advertising ID switch changes it asks the collector to flush.
 */
package com.minevel.aiqua.sdk.datacollection

import android.content.Context
import android.content.SharedPreferences
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.SdkCoordinator
import com.minevel.common.MinevelLogger
import com.minevel.sdk.data.DataTrackingConfig
import java.lang.ref.WeakReference

class TrackingConfigStore(
	context: Context,
	private val collector: EventBatchSender?,
	private val namespace: String?
) {
	private val contextRef: WeakReference<Context>

	/**
	 * Save updated tracking config to SharedPreferences.
	 * @param config Config to save.
	 */
	private fun writeConfig(config: DataTrackingConfig) {
		val context = contextRef.get() ?: return
		val pref = getPreferences(context)
		// commit writes synchronously and returns whether the write succeeded; only then are the
		// coordinator run and the user details request triggered.
		val ok = pref.edit()
			.putBoolean("${namespace}.location", config.collectLocation)
			.putBoolean("${namespace}.aaid", config.collectAaid)
			.putBoolean("${namespace}.auto_track_uri_opened", config.autoTrackUriOpened)
			.commit()
		if (ok) {
			SdkCoordinator.getInstance(context).run()
			AiquaSdk.requestUserDetails(context);
		} else {
			MinevelLogger.w("Failed to commit PII config change to sharePreference")
		}
	}

	/**
	 * @return Tracking config which is stored in SharedPreferences.
	 */
	private fun readConfig(): DataTrackingConfig {
		val context = contextRef.get() ?: return DataTrackingConfig()
		val pref = getPreferences(context)
		// Missing keys default to location off, advertising ID on and URI tracking on; a null
		// namespace produces keys such as "null.location".
		val collectLocation = pref.getBoolean("${namespace}.location", false)
		val collectAaid = pref.getBoolean("${namespace}.aaid", true)
		val autoTrackUriOpened = pref.getBoolean("${namespace}.auto_track_uri_opened", true)

		return DataTrackingConfig(collectLocation, collectAaid, autoTrackUriOpened)
	}

	/**
	 * @return SharePreference which is used to store tracking config.
	 * @param context
	 */
	private fun getPreferences(context: Context): SharedPreferences {
		return AiquaSdk.getSharedPreferences(context, "com.syleza.sdk.data_trackers")
	}

	/**
	 * @return Tracking config.
	 */
	fun getConfig(): DataTrackingConfig {
		return readConfig().also { it.setTracker(this) }
	}

	fun setConfig(config: DataTrackingConfig) {
		val before = readConfig()
		MinevelLogger.d("Set the tracking config: %s", config)
		writeConfig(config)
		// flush(true) runs only when collectAaid differs from the stored value; with no collector
		// nothing happens.
		if (before.collectAaid != config.collectAaid) {
			this.collector?.flush(true)
		}
	}

	init {
		contextRef = WeakReference(context)
	}

	constructor(context: Context, collector: EventBatchSender?) : this(context, collector, null)
}
