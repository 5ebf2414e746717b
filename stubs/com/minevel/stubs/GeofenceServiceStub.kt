package com.minevel.stubs

import com.minevel.common.ICoreSdk
import com.minevel.sdk.geofence.IGeofenceService
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * STAND-IN, not the real module: a plain in-process geofence service in place of the separate module
 * the SDK binds by action com.minevel.sdk.geofence.GeofenceService_BIND. It keeps the ICoreSdk
 * callback it is given and records the load requests and the geofence data it is handed; [report]
 * logs an event back through that callback, as the module does when a geofence fires.
 */
class GeofenceServiceStub(@Volatile var playServiceAvailable: Boolean = true) : IGeofenceService.Stub() {
    @Volatile private var callback: ICoreSdk? = null
    val loads = AtomicInteger()
    val updates = CopyOnWriteArrayList<String?>()

    override fun setCoreSdk(coreSdk: ICoreSdk?) { callback = coreSdk }
    override fun isPlayServiceAvailable(): Boolean = playServiceAvailable
    override fun loadGeofences() { loads.incrementAndGet() }
    override fun updateGeofences(geofences: String?) { updates.add(geofences) }

    /** Logs [eventName] with [parameters] through the SDK's callback, then asks it to flush. */
    fun report(eventName: String, parameters: JSONObject) {
        val sdk = checkNotNull(callback) { "no ICoreSdk callback set" }
        sdk.logEvent(eventName, parameters.toString())
        sdk.flush()
    }
}
