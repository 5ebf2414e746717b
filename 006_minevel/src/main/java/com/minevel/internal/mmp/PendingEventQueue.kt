package com.minevel.internal.mmp

import com.minevel.common.MinevelLogger
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Bounded pre-bridge-init queue for MMP events.
 *
 * Events tracked before any bridge is ready are buffered and delivered in FIFO order
 * once [flush] is called. Once the bridge is ready ([flush] has been called), subsequent
 * events are delivered directly via a background executor so callers never block.
 */
internal class PendingEventQueue(
    private val maxPendingEvents: Int = DEFAULT_MAX_PENDING_EVENTS,
    private val executor: Executor = ExecutorHolder.getExecutor(),
    private val deliver: (eventName: String, propertiesJson: String) -> Unit,
) {
  private object ExecutorHolder {
    /**
     * Each call creates a new single-thread executor.
     */
    fun getExecutor(): Executor = createExecutor()

    private fun createExecutor(): Executor = Executors.newSingleThreadExecutor(::newDeliveryThread)

    private fun newDeliveryThread(runnable: Runnable): Thread =
      Thread(runnable, "minevel-mmp-delivery")
  }

  private data class PendingEvent(val eventName: String, val propertiesJson: String)

  private val lock = Any()
  private val pending = ArrayDeque<PendingEvent>()
  private var droppedCount = 0
  private var bridgeReady = false

  fun enqueue(eventName: String, propertiesJson: String) {
    synchronized(lock) {
      if (bridgeReady) {
        // Submitted while holding the lock, so on a single-thread executor direct events always
        // run after the batch flush submitted.
        executor.execute { deliver(eventName, propertiesJson) }
        return
      }
      // When full, new events are dropped and counted. With the default cap of 500, the 501st is
      // discarded.
      if (pending.size >= maxPendingEvents) {
        droppedCount++
        return
      }
      pending.addLast(PendingEvent(eventName, propertiesJson))
    }
  }

  /** Marks the bridge as ready and delivers all buffered events in FIFO order on the executor. */
  fun flush() {
    val batch: List<PendingEvent>
    val discarded: Int
    synchronized(lock) {
      if (bridgeReady) return
      bridgeReady = true
      batch = pending.toList()
      pending.clear()
      discarded = droppedCount
      droppedCount = 0
      // The batch is submitted before the lock is released, so no direct event can reach the
      // executor ahead of it.
      executor.execute { batch.forEach { deliver(it.eventName, it.propertiesJson) } }
    }
    // The drop count is logged outside the lock.
    if (discarded > 0) {
      MinevelLogger.d(
          "mmp discarded %d early event(s): buffer exceeded %d before a bridge initialized",
          discarded,
          maxPendingEvents)
    }
  }

  /** Clears all state. Use after stopping bridges so queuing resets to pre-init mode. */
  fun reset() {
    synchronized(lock) {
      pending.clear()
      droppedCount = 0
      // Tasks already handed to the executor are not cancelled and still run.
      bridgeReady = false
    }
  }

  companion object {
    /** Default maximum number of events buffered before the first bridge initializes. */
    const val DEFAULT_MAX_PENDING_EVENTS = 500
  }
}
