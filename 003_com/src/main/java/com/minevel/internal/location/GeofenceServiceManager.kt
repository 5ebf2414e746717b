/*
 * Binds to a geofence service in the app's own package and exposes a few of its calls through one
 * shared instance. initialize stores the application context and starts the bind. When the
 * connection arrives, the binder proxy is stored and an ICoreSdk callback is handed to the
 * service, letting it log events and flush through Coordinator. Geofences are then loaded if the
 * device has the capability. Calls made before the connection exists find a null service, log a
 * warning and do nothing, and isPlayServiceAvailable then returns false; remote failures are
 * caught and logged rather than thrown.
 */
package com.minevel.internal.location

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.minevel.aiqua.geofence.GeofenceCapability
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.location.LocationManagerImpl
import com.minevel.common.MinevelLogger
import com.minevel.common.ICoreSdk
import com.minevel.sdk.geofence.IGeofenceService
import org.json.JSONObject

internal class GeofenceServiceManager private constructor() {

  /**
   * Application context set by initialize; until then loadGeofences returns early and the
   * callbacks pass null to Coordinator.getInstance.
   */
  private var context: Context? = null
  private var _geofenceService: IGeofenceService? = null
  /**
   * Callback handed to the bound service; each method parses the optional JSON parameters and
   * forwards them to Coordinator, and in the two log methods any parse or logging failure is only
   * logged.
   */
  private val coreSdk: ICoreSdk.Stub = object : ICoreSdk.Stub() {

    override fun logEvent(eventName: String, parametersJson: String?) {
      try {
        Coordinator.getInstance(this@GeofenceServiceManager.context)
            .logEvent(eventName, if (parametersJson == null) null else JSONObject(parametersJson))
      } catch (e: Throwable) {
        MinevelLogger.Loggers.d("log event failed: %s, %s", eventName, parametersJson)
      }
    }

    override fun logEventWithValueToSum(eventName: String,
        parametersJson: String?,
        valueToSum: Double,
        valueToSumCurrency: String?) {
      try {
        Coordinator.getInstance(this@GeofenceServiceManager.context)
            .logEvent(eventName, if (parametersJson == null) null else JSONObject(parametersJson),
                valueToSum, valueToSumCurrency)
      } catch (e: Throwable) {
        MinevelLogger.Loggers.d("log event failed: %s, %s, %f, %s", eventName, parametersJson,
            valueToSum, valueToSumCurrency)
      }
    }

    override fun flush() {
      Coordinator.getInstance(this@GeofenceServiceManager.context).flush()
    }
  }

  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
      MinevelLogger.Loggers.d("geofence service connected: %s, %s", name, binder)
      try {
        // The proxy is stored before setCoreSdk so that the service getter returns it without the
        // not-ready warning.
        _geofenceService = IGeofenceService.Stub.asInterface(binder)
        service?.setCoreSdk(coreSdk)

        // Loading is started here rather than in initialize because the service can only be called
        // once connected.
        loadGeofences()
      } catch (e: Throwable) {
        MinevelLogger.Loggers.d(e, "set core sdk failed")
      }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      MinevelLogger.Loggers.d("geofence service disconnected: %s", name)
    }

  }

  /**
   * Logs a warning on every read while unbound, so callers' safe calls turn into no-ops.
   */
  private val service: IGeofenceService?
    get() {
      if (_geofenceService == null) {
        MinevelLogger.Loggers.w("geofence service not ready")
      }
      return _geofenceService
    }

  fun initialize(context: Context) {
    this.context = context.applicationContext

    MinevelLogger.Loggers.d("initialize, start binding geofence service")
    try {
      val i = Intent(BIND_ACTION)
      // Limiting the intent to this app's package makes it explicit, which bindService requires on
      // Android 5.0 and later.
      i.setPackage(context.packageName)
      // BIND_AUTO_CREATE starts the service if needed; a false result means the bind was not made
      // and onServiceConnected will not run.
      val result = context.applicationContext.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)
      if (result) {
        MinevelLogger.Loggers.d("bind geofence service success")
      } else {
        MinevelLogger.Loggers.d("bind geofence service failed")
      }
    } catch (e: Throwable) {
      MinevelLogger.Loggers.d(e, "bind geofence service failed")
    }
  }

  fun isPlayServiceAvailable(): Boolean {
    return try {
      service?.isPlayServiceAvailable ?: false
    } catch (e: Throwable) {
      MinevelLogger.Loggers.d(e, "check play service available failed")
      false
    }
  }

  private fun loadGeofences() {
    val context = this.context ?: return

    val locationManager = LocationManagerImpl(context)

    val geofenceCapability = GeofenceCapability(context, locationManager)
    // Without capability the service stays bound but is never asked to load geofences.
    if (!geofenceCapability.capability) {
      MinevelLogger.Loggers.d("load geofences but no geofence capability")
      return
    }

    try {
      service?.loadGeofences()
    } catch (e: Throwable) {
      MinevelLogger.Loggers.d(e, "load geofences failed")
    }
  }

  fun updateGeofences(geofences: JSONObject?) {
    try {
      // A null JSONObject is passed on as a null string.
      service?.updateGeofences(geofences?.toString())
    } catch (e: Throwable) {
      MinevelLogger.Loggers.d(e, "update geofences failed: %s", geofences)
    }
  }

  companion object {
    /**
     * Created when the companion loads, so get always returns this same object.
     */
    private var instance = GeofenceServiceManager()
    private const val BIND_ACTION = "com.minevel.sdk.geofence.GeofenceService_BIND"

    @JvmStatic
    @Synchronized
    fun get(): GeofenceServiceManager {
      return instance
    }
  }
}
