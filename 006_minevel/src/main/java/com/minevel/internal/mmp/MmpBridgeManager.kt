package com.minevel.internal.mmp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.minevel.common.MinevelLogger
import com.minevel.sdk.mmp.IMmpBridge
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Singleton that manages connections to all discovered [IMmpBridge] services.
 * Coordinates discovery, binding, lifecycle, and event delivery.
 */
class MmpBridgeManager
constructor(deliveryExecutor: Executor) {
  companion object {
    private val instance = MmpBridgeManager()

    @Synchronized
    fun getInstance(): MmpBridgeManager = instance

    private fun newDeliveryThread(runnable: Runnable): Thread =
        Thread(runnable, "minevel-mmp-delivery")
  }

  constructor() : this(Executors.newSingleThreadExecutor(::newDeliveryThread))

  private val bridges = mutableMapOf<String, IMmpBridge>()
  private val connections = mutableMapOf<String, ServiceConnection>()
  private var context: Context? = null
  private var lastConfigJson: String? = null

  // Incremented on each start and stop so in-flight bridge-bind callbacks from a previous
  // start/stop generation can be safely ignored.
  private var bindGeneration = 0L

  private val pendingEvents = PendingEventQueue(executor = deliveryExecutor, deliver = ::dispatchEvent)

  /** Forwards an event to all live bridges. Called on the delivery executor. */
  private fun dispatchEvent(eventName: String, propertiesJson: String) {
    // Copied under the lock so remote trackEvent calls run without holding it and never block
    // start or stop.
    val snapshot = runLocked { bridges.values.toList() }
    for (bridge in snapshot) {
      // A failure in one bridge is logged and does not stop delivery to the rest.
      runCatching { bridge.trackEvent(eventName, propertiesJson) }
          .onFailure { MinevelLogger.d(it, "mmp bridge trackEvent delivery failed") }
    }
  }

  /** Discovers and starts binding to all available [IMmpBridge] services. Must be called with the lock held. */
  private fun bindBridges(context: Context, configJson: String) {
    val bridgeServices = findBridgeServices(context)
    MinevelLogger.d("discovered %d mmp bridge service(s)", bridgeServices.size)

    for (componentName in bridgeServices) {
      bindService(context, componentName, configJson)
    }

    // While connections is non-empty, start compares the next config against this value to decide
    // whether to rebind.
    lastConfigJson = configJson

    // If no services are available, mark as ready so events are delivered immediately.
    if (bridgeServices.isEmpty()) {
      // With no services nothing would call flush, so events would stay buffered until the cap and
      // then be dropped.
      pendingEvents.flush()
    }
  }

  // The query is limited to this app's own package.
  private fun findBridgeServices(context: Context): List<ComponentName> =
      context.packageManager
          .queryIntentServices(Intent("com.minevel.sdk.mmp.BIND_MMP_BRIDGE").setPackage(context.packageName), 0)
          .mapNotNull { resolveInfo ->
            resolveInfo.serviceInfo?.let { si ->
              ComponentName(si.packageName, si.name)
            }
          }

  private fun bindService(context: Context, component: ComponentName, configJson: String) {
    val key = component.className
    val connection = createConnection(key, runLocked { bindGeneration }, configJson)
    // Registered before bindService so that when the callback arrives, isCurrent finds this exact
    // connection object under its key.
    putConnection(key, connection)
    try {
      val intent = Intent("com.minevel.sdk.mmp.BIND_MMP_BRIDGE").apply { this.component = component }
      val success = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)

      if (success) {
        MinevelLogger.d("bind mmp bridge service success: %s", key)
      } else {
        MinevelLogger.d("bind mmp bridge service failed: %s", key)
        // The identity check removes only this connection, never one that replaced it under the
        // same key.
        removeConnection(key, connection)
      }
    } catch (e: Throwable) {
      MinevelLogger.d(e, "bind mmp bridge service failed: %s", key)
      takeConnection(key)
    }
  }

  private fun createConnection(
      key: String,
      bindGeneration: Long,
      configJson: String,
  ): ServiceConnection {
    return BridgeServiceConnection(key, this, bindGeneration, configJson)
  }

  private fun onBridgeBound(
      key: String,
      connection: ServiceConnection,
      bindGeneration: Long,
      binder: IBinder,
      configJson: String,
  ) {
    val bridge = IMmpBridge.Stub.asInterface(binder) ?: return
    // Checked before initialize so a stale callback never initializes a bridge from an earlier
    // start/stop generation.
    if (!runLocked { isCurrent(key, connection, bindGeneration) }) {
      MinevelLogger.d("ignore stale mmp bridge callback: %s", key)
      return
    }
    // This remote call runs without the manager lock, so start or stop can run meanwhile. That is
    // why currency is checked again before the bridge is stored.
    bridge.initialize(configJson)
    val current = runLocked {
      isCurrent(key, connection, bindGeneration).also { if (it) bridges[key] = bridge }
    }
    // Flush all buffered events. After the first flush, bridgeReady is true,
    // so subsequent calls are no-ops. A stale callback leaves them buffered.
    if (current) pendingEvents.flush()
  }

  private fun putConnection(key: String, connection: ServiceConnection) {
    runLocked { connections[key] = connection }
  }

  private fun removeConnection(key: String, connection: ServiceConnection) {
    runLocked {
      if (connections[key] === connection) {
        connections.remove(key)
      }
    }
  }

  private fun takeConnection(key: String): ServiceConnection? = runLocked { connections.remove(key) }

  private fun <T> runLocked(block: () -> T): T = synchronized(this) { block() }

  // Both must match: the generation captured at bind time, and identity with the connection now
  // held for the key. A rebind under the same key therefore makes older connection objects stale.
  private fun isCurrent(key: String, connection: ServiceConnection, bindGeneration: Long): Boolean =
      bindGeneration == this.bindGeneration && connections[key] === connection

  /** Unbinds all active service connections. Must be called with the lock held. */
  private fun unbindAll() {
    val ctx = context ?: return
    // Exceptions are caught for each connection so every one gets unbound and the maps are still
    // cleared afterward.
    for ((key, conn) in connections) {
      try {
        ctx.unbindService(conn)
        MinevelLogger.d("unbind mmp bridge service success: %s", key)
      } catch (e: IllegalArgumentException) {
        MinevelLogger.d(e, "unbind mmp bridge service failed: %s", key)
      } catch (e: Throwable) {
        MinevelLogger.d(e, "unbind mmp bridge service failed: %s", key)
      }
    }
    bridges.clear()
    connections.clear()
    lastConfigJson = null
    pendingEvents.reset()
  }

  /**
   * Discovers and binds to all installed [IMmpBridge] services.
   */
  @Synchronized
  fun start(context: Context, configJson: String) {
    this.context = context.applicationContext

    // A non-empty connections map means an earlier start is still active. The same config returns
    // without bumping the generation.
    if (connections.isNotEmpty()) {
      if (lastConfigJson == configJson) {
        MinevelLogger.d("mmp bridge already started with same config")
        return
      }
      MinevelLogger.d("mmp bridge config changed, rebinding services")
      bindGeneration++
      unbindAll()
    } else {
      // No active connections — still bump the generation so any in-flight callbacks from
      // the last stop are invalidated before the new bind is queued.
      bindGeneration++
    }

    bindBridges(this.context!!, configJson)
  }

  /**
   * Unbinds all service connections and clears state.
   */
  @Synchronized
  fun stop() {
    // Bumped even when nothing is bound, so callbacks still in flight from the last start are
    // ignored.
    bindGeneration++

    if (connections.isEmpty()) {
      MinevelLogger.d("mmp bridge stop skipped: no active service connection")
      this.context = null
      lastConfigJson = null
      // Returns the queue to buffering, so events wait until a bridge initializes after the next
      // start.
      pendingEvents.reset()
      return
    }

    unbindAll()
    this.context = null
  }

  /**
   * Forwards an event to all connected MMP bridge services.
   */
  fun trackEvent(eventName: String, propertiesJson: String) {
    pendingEvents.enqueue(eventName, propertiesJson)
  }

  /**
   * Manages the lifecycle of a [ServiceConnection] to a single [IMmpBridge] service.
   */
  private class BridgeServiceConnection(
      private val key: String,
      private val manager: MmpBridgeManager,
      private val bindGeneration: Long,
      private val configJson: String,
  ) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
      MinevelLogger.d("mmp bridge service connected: %s", key)
      try {
        // If initialize throws, the bridge is not stored and this callback does no flush. The
        // exception is logged here instead of reaching the caller of onServiceConnected.
        manager.onBridgeBound(key, this, bindGeneration, binder, configJson)
      } catch (e: Throwable) {
        MinevelLogger.d(e, "mmp bridge service setup failed: %s", key)
      }
    }

    override fun onServiceDisconnected(name: ComponentName) {
      MinevelLogger.d("mmp bridge service disconnected: %s", key)
      manager.runLocked {
        if (manager.isCurrent(key, this, bindGeneration)) {
          manager.bridges.remove(key)
        }
      }
    }
  }
}
