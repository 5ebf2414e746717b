/*
 * Answers location questions from runtime permissions and LocationManager provider state, and
 * reads cached location fixes. Permission checks and provider checks act as gates. getLastLocation
 * needs fine permission plus an enabled GPS provider. getCurrentLocation needs coarse or fine
 * permission plus an enabled network provider. Each returns the last known fix from that provider
 * and never requests a new one.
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

import com.minevel.internal.location.LocationTracker

internal class DeviceLocationProvider(private val context: Context) : LocationProvider {
    private fun getLocationManager(): LocationManager? {
        // Null when the service is missing or is not a LocationManager; every caller treats that
        // as a disabled provider.
        return context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun isNetworkEnabled(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    override fun isPermissionGranted(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun isGpsEnabled(): Boolean {
        // From Android 10 on, the result depends only on the background location permission; below
        // that, either coarse or fine permission is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else if (isNetworkEnabled() || isPermissionGranted()) {
            return true
        }
        return false
    }

    override fun isTracking(): Boolean {
        val locationManager = getLocationManager()
        // Reports whether the GPS provider is switched on, not whether updates are running; false
        // when there is no manager.
        return locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
    }

    override fun isServiceAvailable(): Boolean {
        val locationManager = getLocationManager()
        return locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false
    }

    @SuppressLint("MissingPermission")
    override fun getLastLocation(): Location? {
        return if (isPermissionGranted() && isTracking()) {
            getLocationManager()?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } else {
            null
        }
    }

    @SuppressLint("MissingPermission")
    override fun getCurrentLocation(): Location? {
        return if ((isNetworkEnabled() || isPermissionGranted()) && isServiceAvailable()) {
            getLocationManager()?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } else null
    }

    override fun isLocationReady(): Boolean {
        return LocationTracker.getInstance().isReady()
    }
}
