/*
 * Decides whether the device can use geofencing, from the location manager's permission, provider
 * and Play services checks, and reports the result to the user profile. Each read of capability
 * recomputes the result. It then pushes the result as a custom user parameter when it differs from
 * the stored preference, or when the app id or minevel id differs from the pair last reported.
 * Finally it saves the result back to preferences.
 */
package com.minevel.aiqua.geofence

import android.content.Context
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.location.LocationManagerInterface
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger

class GeofenceCapability(
    private val context: Context,
    private val locationManager: LocationManagerInterface,
) {
    companion object {
        private const val PROFILE_KEY = "aiq_geofencing_capable"
        /**
         * These live in the companion, so every instance in the process shares one record of the
         * ids last reported, and a change to either id forces a new report.
         */
        private var updatedAppId: String? = null
        private var updatedMinevelId: String? = null
    }

    // Re-reports the capability to the user profile when it, the app id or the minevel id has changed.
    val capability: Boolean get() {
        val capability = checkCapability()
        if (PreferenceRepository(context).geofencingCapable != capability
            || Coordinator.getAppId() != updatedAppId
            || Coordinator.getInstance(context).getMinevelId() != updatedMinevelId
        ) {
            Coordinator.getInstance(context)
                .setCustomUserParameter(PROFILE_KEY, capability)
            updatedAppId = Coordinator.getAppId()
            updatedMinevelId = Coordinator.getInstance(context).getMinevelId()
            MinevelLogger.d("update geofence capability: %s=%b, %s, %s", PROFILE_KEY, capability, updatedAppId, updatedMinevelId)
        }
        // Written on every read, so the next comparison runs against this result even when no
        // report was sent.
        PreferenceRepository(context).geofencingCapable = capability
        return capability
    }

    /**
     * All six checks must hold, so one missing permission or one disabled provider makes the
     * result false.
     */
    private fun checkCapability(): Boolean =
        locationManager.coarsePermissionGranted
            && locationManager.finePermissionGranted
            && locationManager.backgroundPermissionGranted
            && locationManager.gpsProviderEnabled
            && locationManager.networkProviderEnabled
            && locationManager.playServiceAvailable

}
