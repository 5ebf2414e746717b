/*
 * Answers location questions for the SDK: which location permissions the app holds, which
 * providers are switched on, and the last cached fix from each provider. The two location getters
 * first check permission and provider state through this class's own methods, and return null
 * instead of querying when either check fails, so LocationManager is only asked for a fix when a
 * matching grant exists.
 */
package com.minevel.aiqua.sdk.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.minevel.internal.location.GeofenceManager

internal class LocationHelper(private val context: Context) : LocationStatusChecker {

    /**
     * Resolved once at construction from the given context and reused for every provider check and
     * lookup.
     */
    private val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun hasCoarseLocationPermission(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    override fun hasFineLocationPermission(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun hasBackgroundLocationPermission(): Boolean {
        // Before Android 10 there is no separate background permission, because a foreground grant
        // already covers background use, so either coarse or fine counts as granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            hasCoarseLocationPermission() || hasFineLocationPermission()
        }
    }

    override fun isGpsEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun isNetworkEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    override fun getGpsLocation(): Location? {
        return if (!hasFineLocationPermission() || !isGpsEnabled()) {
            null
        } else {
            // May still be null when the provider has no cached fix.
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }
    }

    override fun getNetworkLocation(): Location? {
        // Reads as (no coarse and no fine) or provider off: either grant is enough for the network
        // provider, but a disabled provider always yields null.
        return if (!hasCoarseLocationPermission() && !hasFineLocationPermission() || !isNetworkEnabled()) {
            null
        } else {
            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }
    }

    override fun isLocationTrackingEnabled(): Boolean = GeofenceManager.getSingleton().checkPlayServiceAvailable()
}
