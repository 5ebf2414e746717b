/*
 * Answers location permission, provider state and last-known-location queries from the system
 * `LocationManager` and the app's granted permissions. Each property is computed again on every
 * read, so it follows runtime permission or settings changes. The last-known-location getters
 * check permission and provider state first and return null when either check fails. The platform
 * call itself may also return null.
 */
package com.minevel.aiqua.sdk.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.minevel.internal.location.GeofenceServiceManager

class LocationManagerImpl(private val context: Context) :
    LocationManagerInterface {

    private val locationManager: LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override val coarsePermissionGranted: Boolean
        get() = permissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    override val finePermissionGranted: Boolean
        get() = permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Before Android Q there is no separate background permission, so either foreground permission
     * counts as background access.
     */
    override val backgroundPermissionGranted: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            coarsePermissionGranted || finePermissionGranted
        }

    override val gpsProviderEnabled: Boolean
        get() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    override val networkProviderEnabled: Boolean
        get() = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    /**
     * GPS requires fine permission; coarse permission alone yields null here.
     */
    override val locationByGPSProvider: Location?
        @SuppressLint("MissingPermission")
        get() {
            return if (finePermissionGranted && gpsProviderEnabled) {
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } else {
                null
            }
        }

    override val locationByNetworkProvider: Location?
        @SuppressLint("MissingPermission")
        get() {
            // The network provider accepts either coarse or fine permission.
            return if ((coarsePermissionGranted || finePermissionGranted) && networkProviderEnabled) {
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else {
                null
            }
        }

    override val playServiceAvailable: Boolean
        get() {
            return GeofenceServiceManager.get().isPlayServiceAvailable()
        }

    /**
     * True only when the permission is granted to this app's context; denied permissions give
     * false.
     */
    private fun permissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }
}
