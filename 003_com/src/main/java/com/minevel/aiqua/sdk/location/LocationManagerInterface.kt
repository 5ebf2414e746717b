/*
 * Read-only view of location permissions, provider state, last known locations and Play services
 * availability; a null location means none is available.
 */
package com.minevel.aiqua.sdk.location

import android.location.Location

interface LocationManagerInterface {
    val coarsePermissionGranted: Boolean
    val finePermissionGranted: Boolean
    val backgroundPermissionGranted: Boolean
    val gpsProviderEnabled: Boolean
    val networkProviderEnabled: Boolean
    val locationByGPSProvider: Location?
    val locationByNetworkProvider: Location?
    val playServiceAvailable: Boolean
}
