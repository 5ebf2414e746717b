/*
 * Holds three data-collection flags. Once a tracker store is attached, each property assignment
 * sends it a new config of the newer package type that carries all three current values and the
 * tracker.
 */
package com.syleza.sdk

import com.minevel.aiqua.sdk.datacollection.TrackingConfigStore

/**
 * Class to configure SDK data tracking data
 */
class DataTrackingConfig(
    collectLocation: Boolean = false,
    collectAaid: Boolean = true,
    autoTrackUriOpened: Boolean = true
) {

    /**
     * While this is null, the setters only store their value and nothing is sent.
     */
    internal var tracker: TrackingConfigStore? = null

    constructor(
        collectLocation: Boolean,
        collectAaid: Boolean,
        autoTrackUriOpened: Boolean = true,
        tracker: TrackingConfigStore?
    ) : this(collectLocation, collectAaid, autoTrackUriOpened) {
        // Initial values come from property initializers, which skip the custom setters, so
        // construction never calls setConfig.
        this.tracker = tracker
    }

    var collectLocation = collectLocation
        set(value) {
            field = value
            // The whole state is sent, not just this flag; for example, collectLocation = true
            // with collectAaid false sends (true, false, autoTrackUriOpened, tracker).
            tracker?.setConfig(toNewDataTrackingConfig())
        }

    var collectAaid = collectAaid
        set(value) {
            field = value
            tracker?.setConfig(toNewDataTrackingConfig())
        }

    var autoTrackUriOpened = autoTrackUriOpened
        set(value) {
            field = value
            tracker?.setConfig(toNewDataTrackingConfig())
        }

    // Converts this legacy config into the config type of the newer SDK package
    private fun toNewDataTrackingConfig(): com.minevel.sdk.data.DataTrackingConfig =
        com.minevel.sdk.data.DataTrackingConfig(
            collectLocation,
            collectAaid,
            autoTrackUriOpened,
            tracker
        )

}
