/*
 * Implements Push by resolving a weakly held Context on each call and passing payloads to
 * RemoteMessageHandler. A String is treated as hybrid data. Any other payload is used as a string
 * map when it already is a Map, or else translated by the registered push handlers. Message calls
 * return false when the context is gone or the message is null.
 */
package com.minevel.internal.push

import android.content.Context
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.RemoteMessageHandler
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.internal.MinevelCore
import com.minevel.sdk.push.Push
import com.minevel.sdk.push.notification.NotificationListener
import java.lang.ref.WeakReference

internal class ContextPushDelegate(context: Context) : Push {

    private val contextRef = WeakReference(context)
    private val sdk: EventTracker = EventTracker.getInstance(context)

    /**
     * Returns null once the Context has been collected, and calls MinevelCore.resumeTasks() in
     * that case so callers simply bail out.
     */
    private fun getContext(): Context? {
        val context: Context? = contextRef.get()
        if (context == null) {
            MinevelCore.resumeTasks()
        }
        return context
    }

    override fun isMinevelPush(message: Any?): Boolean {
        val context: Context? = getContext()
        if (context == null || message == null) {
            return false
        }

        if (message is String) {
            return RemoteMessageHandler(context).canHandleHybridData(message)
        }

        // The cast only checks that the payload is a Map at runtime, not its key or value types.
        // Non-map payloads go through each registered handler's translation, and the first
        // non-null result is used.
        val data: Map<String, String>? =
            message as? Map<String, String> ?: PushServiceManager.translateMessage2(message)
        if (data != null) {
            return RemoteMessageHandler(context).canHandleRemoteData(data)
        }
        return false
    }

    override fun handlePushMessage(message: Any?): Boolean {
        val context: Context? = getContext()
        if (context == null || message == null) {
            return false
        }

        if (message is String) {
            return RemoteMessageHandler(context).handleHybridData(message)
        }

        val data: Map<String, String>? =
            message as? Map<String, String> ?: PushServiceManager.translateMessage2(message)
        if (data != null) {
            return RemoteMessageHandler(context).handleNativeData(data)
        }
        return false
    }

    override fun handlePushTokenUpdated() {
        val context: Context = getContext() ?: return
        SdkUtils.updateDeviceToken(context)
    }

    override fun setNotificationListener(listener: NotificationListener) {
        sdk.setNotificationListener(listener)
    }
}
