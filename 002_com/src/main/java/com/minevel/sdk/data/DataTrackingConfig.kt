/*
 * Holds three data-collection switches. By default, location is off and AAID and URI-open tracking
 * are on. When built through the internal constructor, it keeps a TrackingConfigStore, and any
 * later change to a switch passes the whole config to setConfig. When built publicly, tracker
 * stays null and changes stay local.
 */
package com.minevel.sdk.data

import com.minevel.aiqua.sdk.datacollection.TrackingConfigStore

/**
 * Class of DataTrackingConfig.
 */
class DataTrackingConfig(
    collectLocation: Boolean = false,
    collectAaid: Boolean = true,
    autoTrackUriOpened: Boolean = true
) {
    internal constructor(
        collectLocation: Boolean,
        collectAaid: Boolean,
        autoTrackUriOpened: Boolean,
        tracker: TrackingConfigStore
    ) : this(collectLocation, collectAaid, autoTrackUriOpened) {
        // Assigned after the primary constructor has run, and initial values never go through the
        // setters, so construction itself pushes nothing to the store.
        this.tracker = tracker
    }

    var collectAaid: Boolean = collectAaid
        set(value) {
            field = value

            tracker?.setConfig(this)
        }

    var collectLocation: Boolean = collectLocation
        set(value) {
            field = value

            tracker?.setConfig(this)
        }

    var autoTrackUriOpened: Boolean = autoTrackUriOpened
        set(value) {
            field = value

            tracker?.setConfig(this)
        }

    internal var tracker: TrackingConfigStore? = null

    override fun toString() =
        "DataTrackingConfig(collectAaid=$collectAaid, collectLocation=$collectLocation, autoTrackUriOpened=$autoTrackUriOpened)"
}
