/*
 * Receives Firebase Cloud Messaging callbacks, logs them at debug level and forwards each incoming
 * message or refreshed token to the shared FcmPushHandler instance.
 */
package com.minevel.sdk.push.fcm

import com.minevel.common.MinevelLogger
import com.minevel.internal.push.fcm.FcmPushHandler
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmPushReceiver : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        MinevelLogger.Loggers.d(
            "onMessageReceived: %s, %s, %s, %s",
            remoteMessage.messageId,
            remoteMessage.messageType,
            remoteMessage.from,
            remoteMessage.to
        )

        // If no handler instance exists yet, the message is only logged and then dropped;
        // onNewToken behaves the same way for tokens.
        FcmPushHandler.instance?.handleRemoteMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        MinevelLogger.Loggers.d("onNewToken: %s", token)

        FcmPushHandler.instance?.onNewToken(token)
    }
}
