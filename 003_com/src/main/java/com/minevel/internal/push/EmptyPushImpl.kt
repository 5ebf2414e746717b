/*
 * Push used while the SDK is not initialized: each call reports that state and returns false. A
 * notification listener is still kept, so restoreSettings can hand it to the working Push later.
 */
package com.minevel.internal.push

import com.minevel.common.MinevelLogger
import com.minevel.internal.MinevelSdk
import com.minevel.sdk.push.Push
import com.minevel.sdk.push.notification.NotificationListener

internal class EmptyPushImpl : Push {

  private var notificationListener: NotificationListener? = null

  override fun isMinevelPush(message: Any?): Boolean {
    handleApiCall()
    return false
  }

  override fun handlePushMessage(message: Any?): Boolean {
    handleApiCall()
    return false
  }

  override fun handlePushTokenUpdated() {
    handleApiCall()
  }

  override fun setNotificationListener(listener: NotificationListener) {
    this.notificationListener = listener
    MinevelLogger.Loggers.d("setNotificationListener but not ready")
    handleApiCall()
  }

  fun restoreSettings(push: Push) {
    this.notificationListener?.let { push.setNotificationListener(it) }
    // Cleared after transfer so the listener is handed over only once.
    this.notificationListener = null
  }

  private fun handleApiCall() {
    MinevelSdk.handleSdkNotInitialized()
  }
}
