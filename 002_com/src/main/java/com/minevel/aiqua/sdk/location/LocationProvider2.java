/*
 * Reports on a location source: network and GPS state, permission, tracking and service
 * availability, readiness, and the last or current Location.
 */
package com.minevel.aiqua.sdk.location;

import android.location.Location;

public interface LocationProvider2 {
    boolean isNetworkEnabled();

    boolean isPermissionGranted();

    boolean isGpsEnabled();

    boolean isTracking();

    boolean isServiceAvailable();

    Location getLastLocation();

    Location getCurrentLocation();

    boolean isLocationReady();
}
