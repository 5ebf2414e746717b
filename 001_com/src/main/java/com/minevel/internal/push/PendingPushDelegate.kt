package com.minevel.internal.push

import com.minevel.common.MinevelLogger
import com.minevel.internal.MinevelCore
import com.minevel.sdk.push.Push
import com.minevel.sdk.push.notification.NotificationListener

/**
 * Used in place of a working Push. Every call does nothing or returns false and calls
 * MinevelCore.resumeTasks(). Only the notification listener is kept.
 */
internal class PendingPushDelegate : Push {

    private var notificationListener: NotificationListener? = null

    private fun warnNotReady() {
        MinevelCore.resumeTasks()
    }

    override fun isMinevelPush(message: Any?): Boolean {
        warnNotReady()
        return false
    }

    override fun handlePushMessage(message: Any?): Boolean {
        warnNotReady()
        return false
    }

    override fun handlePushTokenUpdated() {
        warnNotReady()
    }

    override fun setNotificationListener(listener: NotificationListener) {
        this.notificationListener = listener
        MinevelLogger.d("setNotificationListener but not ready")
        warnNotReady()
    }

    /**
     * Hands the stored listener to the real Push at most once, then clears it so it is never
     * forwarded twice.
     */
    fun forwardListenerTo(push: Push) {
        this.notificationListener?.let { push.setNotificationListener(it) }
        this.notificationListener = null
    }
}
