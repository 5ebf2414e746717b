/*
 * Buffers scroll and visibility events as JSON strings and hands them to
 * SocketClient.sendBehaviors. Scroll and visibility callbacks append under the object's lock. The
 * timer from start() calls flush every 3000 ms on its own thread. The stored size and offset from
 * the last scroll are reused by visibility events and by the next scroll's delta.
 */
package com.minevel.internal.aideal

import java.util.Timer
import kotlin.concurrent.timer
import org.json.JSONArray
import org.json.JSONObject

internal class BehaviorLogger(private val systemTimer: Clock, private val socket: SocketClient) {
    companion object {
        private const val VALID_EVENT_DIFF = 500
        private const val SCROLL_THROTTLE_DIFF = 50
        private const val LOGGER_FLUSH_INTERNAL = 3000L
    }

    // Track the last scroll time for throttling (ms)
    private var lastScrollTime: Long = 0

    private var scrollHeight = 0
    private var scrollWidth = 0
    private var scrollOffset = 0

    private var pendingEvents = JSONArray()

    private fun buildEvent(
        timeStamp: Long,
        eventName: EventType,
        visibilityState: Visibility,
        height: Int,
        width: Int,
        scrollY: Int,
        diffY: Int
    ): JSONArray {
        val event = JSONArray()

        event.put(timeStamp)

        event.put(JSONObject().put(eventName.toString(), true))
        event.put(visibilityState.toString())
        event.put(height)
        event.put(width)
        // Indexes 5 and 7 of the nine-element event are always 0.
        event.put(0)
        event.put(scrollY)
        event.put(0)
        event.put(diffY)

        return event
    }

    private fun reset() {
        lastScrollTime = 0L
        scrollHeight = 0
        scrollWidth = 0
        scrollOffset = 0
        pendingEvents = JSONArray()
    }

    @Synchronized
    fun onScroll(height: Int, width: Int, scrollY: Int) {
        val timeStamp = systemTimer.now()
        // A call under 50 ms after the last accepted event is dropped entirely; with last 1000 and
        // now 1030, nothing is logged.
        if (timeStamp - lastScrollTime < SCROLL_THROTTLE_DIFF) {
            return
        }

        // With last 1000, now 1200, offset 600 and scrollY 800, diffY is 200; with now 2000 it is
        // 0.
        val diffY = if (timeStamp - lastScrollTime < VALID_EVENT_DIFF) {
            // Valid scroll (several scroll events are sent in rapid succession)
            scrollY - scrollOffset
        } else {
            // First scroll after a pause has no diffY
            0
        }
        lastScrollTime = timeStamp
        scrollHeight = height
        scrollWidth = width
        scrollOffset = scrollY

        val event = buildEvent(
            timeStamp,
            EventType.SCROLL,
            Visibility.VISIBLE,
            height,
            width,
            scrollY,
            diffY
        )
        // The event is stored as a string, so the flushed array holds JSON strings rather than
        // nested arrays.
        pendingEvents.put(event.toString())
    }

    @Synchronized
    fun onVisibilityChanged(visibilityState: Visibility) {
        val timeStamp = systemTimer.now()
        // Because this resets the scroll clock, a scroll within 50 ms is dropped and one within
        // 500 ms takes its delta from the stored offset.
        lastScrollTime = timeStamp
        val event = buildEvent(
            timeStamp,
            EventType.VISIBILITY,
            visibilityState,
            scrollHeight,
            scrollWidth,
            scrollOffset,
            0
        )
        pendingEvents.put(event.toString())
    }

    private var flushTimer: Timer? = null

    fun start() {
        reset()
        flushTimer?.cancel()
        // With daemon=false the thread lives until stop() cancels it, and initial delay 0 flushes
        // at once.
        flushTimer = timer(name = "behaviorLogger", daemon = false, initialDelay = 0L, period = LOGGER_FLUSH_INTERNAL) {
            flush()
        }
    }

    fun stop() {
        flushTimer?.cancel()
        flushTimer = null
    }

    fun flush() {
        // This return leaves flush itself, so an empty buffer sends nothing.
        val events = synchronized(this) {
            if (pendingEvents.length() == 0) {
                return
            }
            val current = pendingEvents
            pendingEvents = JSONArray()
            current
        }
        // Sending outside the lock keeps scroll callbacks from waiting on the socket.
        socket.sendBehaviors(events)
    }
}
