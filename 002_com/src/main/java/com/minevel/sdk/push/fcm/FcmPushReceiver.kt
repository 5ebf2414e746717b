/*
 * Firebase messaging service that logs each incoming message and each new token at debug level,
 * then forwards them to the FcmPushHandler singleton.
 */
package com.minevel.sdk.push.fcm

import com.minevel.common.MinevelLogger
import com.minevel.internal.push.fcm.FcmPushHandler
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Optional class for those who wants to forward the handling actions to [MinevelPush].
 */
class FcmPushReceiver : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        MinevelLogger.d(
            "onMessageReceived: %s, %s, %s, %s",
            remoteMessage.messageId,
            remoteMessage.messageType,
            remoteMessage.from,
            remoteMessage.to
        )
        // getInstance may return null, and the safe call then drops the message after it has been
        // logged.
        FcmPushHandler.getInstance()?.handleRemoteMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        MinevelLogger.d("onNewToken: %s", token)
        // A refreshed token is handled the same way when no handler instance exists.
        FcmPushHandler.getInstance()?.onNewToken(token)
    }
}
