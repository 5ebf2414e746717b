/*
 * Accepts only a RemoteMessage that has both a sender and data and returns its data map; any other
 * input yields null, and incomplete messages are logged.
 */
package com.minevel.internal.push.fcm

import com.minevel.common.MinevelLogger.Loggers
import com.google.firebase.messaging.RemoteMessage

class RemoteMessageParser {

    fun extractData(message: Any?): Map<String, String>? {
        var data: Map<String, String>? = null
        if (message is RemoteMessage) {
            if (message.from != null && message.data != null) {
                data = message.data
            } else {
                Loggers.d("invalid remote message: $message")
            }
        }
        return data
    }

}
