/*
 * Records scroll and visibility events as compact JSON arrays, serializes each to a string, and
 * appends it to a pending batch. After start, a fixed-rate timer calls send every
 * SEND_USER_BEHAVIOR_INTERVAL ms; send swaps the batch out under the object's lock and passes it
 * to the socket, and stop cancels the timer. Because of the lock, an event added during a send
 * lands either in the batch being sent or in the new one.
 */
package com.minevel.internal.aideal

import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import org.json.JSONArray
import org.json.JSONObject

internal class BehaviorLogger(
    private val systemTimer: SystemTimer,
    private val socket: SocketClient
) {
    companion object {
        private const val NAME = "behaviorLogger"
        private const val SCROLL_X = 0
        private const val DIFF_X = 0
        private const val DEBUG = false
    }

    private var lastTimestamp = 0L
    private var lastHeight = 0
    private var lastWidth = 0
    private var lastScrollY = 0

    private var behaviors = JSONArray()
    private var timer: Timer? = null

    fun scroll(height: Int, width: Int, scrollY: Int) {
        val timeInMillis = systemTimer.timeInMillis
        // Throttle: with the last logged event at 1000 ms, a call at 1030 ms is dropped and one at
        // 1050 ms is kept.
        if (timeInMillis - lastTimestamp < LOG_USER_BEHAVIOR_INTERVAL) {
            return
        }
        // A difference is kept only when the gap is under 500 ms. Last scrollY 200 at 1000 ms and
        // scrollY 350 at 1300 ms gives 150; the same call at 1600 ms gives 0.
        val diffY = if (timeInMillis - lastTimestamp < LOG_USER_BEHAVIOR_INTERVAL*10) scrollY - lastScrollY else 0
        lastTimestamp = timeInMillis
        lastHeight = height
        lastWidth = width
        lastScrollY = scrollY
        synchronized(this) { behaviors.put(compact(timeInMillis, EventName.SCROLL, VisibilityState.VISIBLE, height, width, scrollY, diffY).toString()) }
    }

    fun changeVisibility(visibilityState: VisibilityState) {
        val timeInMillis = systemTimer.timeInMillis
        // A scroll arriving within 50 ms after this is dropped, and the event reuses the last
        // scroll's dimensions, which are 0 after a reset.
        lastTimestamp = timeInMillis
        synchronized(this) { behaviors.put(compact(timeInMillis, EventName.VISIBILITY, visibilityState, lastHeight, lastWidth, lastScrollY, 0).toString()) }
    }

    fun start() {
        reset()
        timer?.cancel()
        // A zero delay sends right away, on a non-daemon thread named by NAME.
        timer = fixedRateTimer(NAME, false, 0L, SEND_USER_BEHAVIOR_INTERVAL) {
            send()
        }
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    fun send() {
        val pending = synchronized(this) {
            // Returns from send itself, so an empty batch is neither swapped nor sent.
            if (behaviors.length() == 0) return
            behaviors.also { behaviors = JSONArray() }
        }
        socket.sendBehavior(pending)
    }

    /**
     * Layout: [time, {eventName: true}, visibility, height, width, 0, scrollY, 0, diffY], with
     * fixed zeros for the horizontal values.
     */
    private fun compact(timeInMillis: Long, eventName: EventName, visibilityState: VisibilityState, height: Int, width: Int, scrollY: Int, diffY: Int): JSONArray {
        val behavior = JSONArray()
        behavior.put(timeInMillis)
        val screenEvent = JSONObject()
        screenEvent.put(eventName.toString(), true)
        behavior.put(screenEvent)
        behavior.put(visibilityState.toString())
        behavior.put(height)
        behavior.put(width)
        behavior.put(SCROLL_X)
        behavior.put(scrollY)
        behavior.put(DIFF_X)
        behavior.put(diffY)
        return behavior
    }

    private fun reset() {
        lastTimestamp = 0L
        lastHeight = 0
        lastWidth = 0
        lastScrollY = 0
        synchronized(this) { behaviors = JSONArray() }
    }
}
