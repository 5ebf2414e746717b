/*
 * Logs app foreground and background changes as behavior visibility entries, but only while data
 * collection is enabled, and disconnects the socket when collection is switched off. Transitions
 * arrive through onStateChanged, which drops no-op changes and passes the new state to
 * handleState. setDataCollectionEnabled writes the shared flag and then either replays the current
 * app state or schedules a disconnect on the main thread.
 */
package com.minevel.internal.aideal

import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector
import com.minevel.common.ApplicationStateDetector.State

/**
 * Observes app state to log visibility changes, and disconnects the socket when data collection
 * is disabled
 */
internal class AppStateObserver(private val socketClient: SocketClient, private val behaviorLogger: BehaviorLogger) :
    ApplicationStateDetector.Listener() {

    private var dataCollectionEnabled = false
    /**
     * Kept as a single instance so that cancelRunOnMainThread can remove a disconnect that was
     * posted earlier.
     */
    private val disconnectTask = Runnable { disconnectSocket() }

    private fun handleState(state: State?) {
        if (state == null) {
            return
        }

        if (!dataCollectionEnabled) {
            return
        }

        if (state == State.FOREGROUND) {
            MinevelLogger.Loggers.d("APP foreground")
            behaviorLogger.logVisibility(VisibilityState.VISIBLE)
        } else {
            MinevelLogger.Loggers.d("APP background")
            behaviorLogger.logVisibility(VisibilityState.HIDDEN)
            behaviorLogger.flush()
        }
    }

    private fun disconnectSocket() {
        MinevelLogger.Loggers.d("disconnect")
        socketClient.disconnect()
    }

    /*
     * ApplicationStateDetector.Listener implementation
     */

    override fun onStateChanged(oldState: State, newState: State) {
        if (newState == oldState) {
            return
        }
        handleState(newState)
    }

    fun setDataCollectionEnabled(enabled: Boolean) {
        MinevelLogger.Loggers.d("onDataCollectionEnabled: %b", enabled)
        dataCollectionEnabled = enabled
        if (enabled) {
            MinevelUtil.cancelRunOnMainThread(disconnectTask)
            // Replays the current app state, so a VISIBLE or HIDDEN entry is logged as soon as
            // collection is turned on instead of at the next transition.
            handleState(ApplicationStateDetector.instance.state)
        } else {
            // Cancelling before posting keeps repeated disables from queuing more than one pending
            // disconnect.
            MinevelUtil.cancelRunOnMainThread(disconnectTask)
            MinevelUtil.runOnMainThread(disconnectTask)
        }
    }
}
