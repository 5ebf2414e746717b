/*
 * Single callback that receives the Notification object for a clicked push.
 */
package com.minevel.sdk.push.notification

interface NotificationListener {
    fun onClicked(notification: Notification)
}
