/*
 * Connects app foreground and background changes and a data-collection switch to the behavior
 * logger and the socket. While collection is enabled, each state change sets behavior visibility,
 * and going to the background also sends queued behaviors. Disabling collection posts a socket
 * disconnect to the main thread.
 */
package com.minevel.internal.aideal

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector

internal class SocketHandler(private val socketClient: SocketClient,
                             private val behaviorLogger: BehaviorLogger) : ApplicationStateDetector.Listener {

    private val disconnectRunnable = Runnable {
        Loggers.d("disconnect")
        socketClient.disconnect()
    }

    private var dataCollectionEnabled = false

    override fun onStateChanged(oldState: ApplicationStateDetector.State,
                                newState: ApplicationStateDetector.State) {
        // A repeated report of the same state does nothing.
        if (newState == oldState) { return }
        handleState(newState)
    }

    fun onDataCollectionEnabled(enabled: Boolean) {
        Loggers.d("onDataCollectionEnabled: %b", enabled)
        dataCollectionEnabled = enabled
        if (dataCollectionEnabled) {
            // Cancels a pending disconnect so that a quick disable and enable keeps the
            // connection, then applies the current app state.
            MinevelUtil.cancelRunOnMainThread(disconnectRunnable)
            handleState(ApplicationStateDetector.getInstance().state)
        } else {
            // Cancelling before posting keeps at most one disconnect queued.
            MinevelUtil.cancelRunOnMainThread(disconnectRunnable)
            MinevelUtil.runOnMainThread(disconnectRunnable)
        }
    }

    private fun handleState(state: ApplicationStateDetector.State?) {
        // Nothing happens while collection is off or the state is unknown.
        if (null == state || !dataCollectionEnabled) { return }

        if (state == ApplicationStateDetector.State.FOREGROUND) {
            Loggers.d("APP foreground")
            behaviorLogger.changeVisibility(VisibilityState.VISIBLE)
        } else {
            Loggers.d("APP background")
            behaviorLogger.changeVisibility(VisibilityState.HIDDEN)

            // force send behaviors as soon as application goes background
            behaviorLogger.send()
        }
    }
}
