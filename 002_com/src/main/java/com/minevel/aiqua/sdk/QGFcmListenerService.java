/*
 * Receives Firebase Cloud Messaging messages and hands each one to the shared PushHandler, logging
 * any message it does not accept.
 */
package com.minevel.aiqua.sdk;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class QGFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (!PushHandler.getInstance(getApplicationContext()).handleMessage(remoteMessage)) {
            // A false result from handleMessage is only logged at debug level, so such messages
            // are otherwise dropped.
            Logger.log(LogLevel.DEBUG, QGFcmListenerService.class.getSimpleName(),
                    "Received unexpected message: " + remoteMessage.getData());
        }
    }
}
