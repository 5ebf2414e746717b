/*
 * Routes push messages to RemoteMessageDataHandler using the app's context. A message may be a raw
 * String, a Map, or a provider object that PushServiceManager.translateMessage turns into a map;
 * anything else yields false. The context is held weakly, and once it is gone each context-based
 * call reports the SDK as not initialized.
 */
package com.minevel.internal.push

import android.content.Context
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.RemoteMessageDataHandler
import com.minevel.aiqua.sdk.Utility
import com.minevel.internal.MinevelSdk
import com.minevel.sdk.push.Push
import com.minevel.sdk.push.notification.NotificationListener
import java.lang.ref.WeakReference

internal class PushImpl(context: Context) : Push {

  private val contextRef = WeakReference(context)
  /**
   * Obtained once at construction, so setNotificationListener still works after the weak context
   * is cleared.
   */
  private val coordinator = Coordinator.getInstance(context)

  override fun isMinevelPush(message: Any?): Boolean {
    val context = validateContext() ?: return false
    if (message == null) return false

    if (message is String) {
      return RemoteMessageDataHandler(context).isMinevelPushData(message)
    }

    // as? checks only that the object is a Map, since type arguments are erased; a non-Map gives
    // null and falls through to the registered push handlers.
    val messageData = try {
      message as? Map<String, String>
    } catch (e: Throwable) {
      null
    } ?: PushServiceManager.translateMessage(message)
    if (messageData != null) {
      return RemoteMessageDataHandler(context).isMinevelPushData(messageData)
    }
    return false
  }

  override fun handlePushMessage(message: Any?): Boolean {
    val context = validateContext() ?: return false
    if (message == null) return false

    if (message is String) {
      return RemoteMessageDataHandler(context).handleRemoteMessageData(message)
    }

    val messageData = try {
      message as? Map<String, String>
    } catch (e: Throwable) {
      null
    } ?: PushServiceManager.translateMessage(message)
    if (messageData != null) {
      return RemoteMessageDataHandler(context).handleRemoteMessageData(messageData)
    }
    return false
  }

  override fun handlePushTokenUpdated() {
    val context = validateContext() ?: return
    Utility.logFcmId(context)
  }

  override fun setNotificationListener(listener: NotificationListener) {
    coordinator.setNotificationListener(listener)
  }

  private fun validateContext(): Context? {
    val context = contextRef.get()
    if (context == null) {
      MinevelSdk.handleSdkNotInitialized()
    }
    return context
  }
}
