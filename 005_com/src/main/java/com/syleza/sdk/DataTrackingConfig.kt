package com.syleza.sdk

import com.minevel.aiqua.sdk.datacollection.DataTracker

/**
 * A configuration for the data tracking
 *
 *
 *  DataTrackingConfig contains configuration for the location data collection would be enabled, AAID would be collected and automatic URI open tracking would be enabled
 */
class DataTrackingConfig(
    /**
     * @param collectLocation
     * Whether the location data collection would be enabled or not, false by default.
     */
    collectLocation: Boolean = false,
    /**
     * @param collectAaid
     * Whether the AAID data collection would be enabled or not, true by default.
     */
    collectAaid: Boolean = true,
    /**
     * @param autoTrackUriOpened
     * Determine whether the SDK automatically tracks the URI opened or not, true by default.
     */
    autoTrackUriOpened: Boolean = true
) {
    /**
     * Null until a tracker is attached; while it is null, the setters only store the new value.
     */
    internal var tracker: DataTracker? = null

    // Each change is pushed to the attached tracker, if any.
    var collectAaid: Boolean = collectAaid
        set(value) {
            // The field is written before the push, so the pushed config already holds the new
            // value.
            field = value
            tracker?.config = toNewDataTrackingConfig()
        }

    var collectLocation: Boolean = collectLocation
        set(value) {
            field = value
            tracker?.config = toNewDataTrackingConfig()
        }

    var autoTrackUriOpened: Boolean = autoTrackUriOpened
        set(value) {
            field = value
            tracker?.config = toNewDataTrackingConfig()
        }

    /**
     * The tracker is assigned after the primary constructor runs, and property initializers bypass
     * the setters, so the initial flags are never pushed to it; only later setter calls are.
     */
    internal constructor(
        collectLocation: Boolean,
        collectAaid: Boolean,
        autoTrackUriOpened: Boolean = true,
        tracker: DataTracker?
    ) : this(collectLocation, collectAaid, autoTrackUriOpened) {
        this.tracker = tracker
    }

    /**
     * Builds a fresh config from the current three flags and the tracker on every change.
     */
    private fun toNewDataTrackingConfig(): com.minevel.sdk.data.DataTrackingConfig {
        return com.minevel.sdk.data.DataTrackingConfig(collectLocation, collectAaid, autoTrackUriOpened, tracker)
    }
}
