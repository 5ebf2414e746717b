/*
 * Works out whether location tracking is fully usable and reports that as the
 * "aiq_geofencing_capable" profile value. The value is pushed again only when the capability, app
 * ID or ID string has changed. It is also saved in PreferenceStore so the next call can compare
 * against it.
 */
package com.minevel.aiqua.geofence

import android.content.Context
import com.minevel.aiqua.sdk.SdkCoordinator
import com.minevel.aiqua.sdk.location.LocationProvider2
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger

class GeofenceCapability(
    private val context: Context,
    private val locationManager: LocationProvider2
) {
    companion object {
        /**
         * Kept in the companion, so every instance in the process shares them. Both start null.
         */
        private var lastAppId: String? = null
        private var lastConfigId: String? = null
    }

    /**
     * True only when all six LocationProvider2 checks pass. If any single one fails, the result is
     * false.
     */
    private fun isLocationReady(): Boolean {
        return if (locationManager.isNetworkEnabled() && locationManager.isPermissionGranted() &&
            locationManager.isGpsEnabled()
            && locationManager.isTracking()
            && locationManager.isServiceAvailable()
            && locationManager.isLocationReady()
        ) true
        else false
    }

    fun refreshCapability(): Boolean {
        val capability = isLocationReady()
        val cap = PreferenceStore(context).isAiqGeofencingCapable
        // A change of app or ID string forces a push even when the capability is unchanged, so the
        // new profile also gets the value.
        if (cap != capability || SdkCoordinator.appId != lastAppId || SdkCoordinator.getInstance(context).minevelIdString != lastConfigId) {
            SdkCoordinator.getInstance(context)
                .setProfileValue("aiq_geofencing_capable", capability)
            lastAppId = SdkCoordinator.appId
            lastConfigId = SdkCoordinator.getInstance(context).minevelIdString
            MinevelLogger.Loggers.d(
                "update geofence capability: %s=%b, %s, %s",
                "aiq_geofencing_capable", capability, lastAppId, lastConfigId
            )
        }
        // Written on every call, so the next call compares against this result.
        PreferenceStore(context).setAiqGeofencingCapable(capability)
        return capability
    }
}
