/*
 * Passes through the data payload of a RemoteMessage; any other object, or a message lacking a
 * sender or data, yields null, and only the latter is logged.
 */
package com.minevel.internal.push.fcm

import com.minevel.common.MinevelLogger.Loggers
import com.google.firebase.messaging.RemoteMessage

class FcmPushTranslator {
    fun translate(message: Any?): Map<String, String>? {
        return if (message !is RemoteMessage) {
            null
        } else if (message.from == null || message.data == null) {
            Loggers.d("invalid remote message: $message")
            null
        } else {
            message.data
        }
    }
}
