/*
 * Reports app foreground and background changes to the BehaviorLogger as visibility changes, but
 * only while data collection is enabled; going to the background also flushes the logger. Turning
 * collection off queues a socket disconnect on the main thread. Turning it back on cancels any
 * queued disconnect and replays the current app state.
 */
package com.minevel.internal.aideal

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector

internal class AppStateListener(
    private val socketClient: SocketClient,
    private val behaviorLogger: BehaviorLogger
) : ApplicationStateDetector.Listener() {

    private var enabled = false

    private fun handleAppState(state: ApplicationStateDetector.State?) {
        if (state == null || !enabled) {
            return
        }

        if (state == ApplicationStateDetector.State.FOREGROUND) {
            Loggers.d("APP foreground")
            behaviorLogger.onVisibilityChanged(Visibility.VISIBLE)
        } else {
            Loggers.d("APP background")
            behaviorLogger.onVisibilityChanged(Visibility.HIDDEN)
            behaviorLogger.flush()
        }
    }

    override fun onStateChanged(
        oldState: ApplicationStateDetector.State,
        newState: ApplicationStateDetector.State
    ) {
        // Repeated reports of the same state are ignored, so visibility is logged only on an
        // actual transition.
        if (newState != oldState) {
            handleAppState(newState)
        }
    }

    private val disconnectTask = Runnable {
        Loggers.d("disconnect")
        socketClient.disconnect()
    }

    fun setDataCollectionEnabled(enabled: Boolean) {
        Loggers.d("onDataCollectionEnabled: %b", enabled)
        this.enabled = enabled
        if (enabled) {
            MinevelUtil.cancelRunOnMainThread(disconnectTask)
            // Applies the current state at once, because transitions that happened while
            // collection was disabled were dropped.
            handleAppState(ApplicationStateDetector.instance.state)
        } else {
            // A queued disconnect is cancelled before a new one is posted, so repeated disables do
            // not stack disconnects.
            MinevelUtil.cancelRunOnMainThread(disconnectTask)
            MinevelUtil.runOnMainThread(disconnectTask)
        }
    }
}
