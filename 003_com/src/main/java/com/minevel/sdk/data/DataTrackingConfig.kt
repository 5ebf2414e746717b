package com.minevel.sdk.data

import com.minevel.aiqua.sdk.datacollection.DataTracker

/**
 * A configuration class for data tracking, which allows you to enable or disable automatic tracking of advertising ID collection,
 * last known location collection, and automatic tracking of the opening of the app URI.
 *
 * @property collectAaid Whether to enable or disable Advertising ID collection. Default is true. When set to true, the SDK will automatically fetch and upload the Advertising ID (AAID) to the server.
 * @property collectLocation Whether to enable or disable last known location collection. Default is false. When set to true, users must allow the Android permission for location access to enable it.
 * @property autoTrackUriOpened Whether to enable or disable automatic tracking of the opening of the app URI. Default is true. When the app is launched externally, the library will try to inspect the launch intent to check if it contains the URI, and automatically track it.
 */
class DataTrackingConfig(
    collectLocation: Boolean = false,
    collectAaid: Boolean = true,
    autoTrackUriOpened: Boolean = true,
) {
    var collectAaid: Boolean = collectAaid
        set(value) {
            field = value
            // Each setter sends the whole config, not just the changed flag, to the attached
            // tracker. With no tracker attached, the change is only stored here.
            tracker?.config = this
        }

    var collectLocation: Boolean = collectLocation
        set(value) {
            field = value
            tracker?.config = this
        }

    var autoTrackUriOpened: Boolean = autoTrackUriOpened
        set(value) {
            field = value
            tracker?.config = this
        }

    /**
     * This stays null for configs built with the public constructor.
     */
    internal var tracker: DataTracker? = null

    /**
     * Parameter order is location, AAID, then URI, which differs from the property order, so
     * positional calls must follow this order.
     */
    internal constructor(
        collectLocation: Boolean,
        collectAaid: Boolean,
        autoTrackUriOpened: Boolean,
        tracker: DataTracker?,
    ) : this(
        collectLocation,
        collectAaid,
        autoTrackUriOpened,
    ) {
        // Property initializers write the backing fields directly, so construction never calls
        // setConfig, even once a tracker is passed in.
        this.tracker = tracker
    }

    override fun toString(): String {
        return "DataTrackingConfig(collectAaid=$collectAaid, collectLocation=$collectLocation, autoTrackUriOpened=$autoTrackUriOpened)"
    }

}
