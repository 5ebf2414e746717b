/*
 * Extracts the data payload map from a Firebase RemoteMessage that is passed in as a plain Object.
 */
package com.minevel.internal.push.fcm;

import com.minevel.common.MinevelLogger;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class FcmDataExtractor {



    public final Map extractData( Object message) {
        Map data;
        if (message instanceof RemoteMessage) {
                RemoteMessage remoteMessage;
                // The map is returned only when both the sender and the data are non-null. A
                // RemoteMessage missing either is logged and yields null; any other object yields
                // null without logging.
                if ((((RemoteMessage)message).getFrom() != null) && ((remoteMessage = (RemoteMessage)message).getData() != null)) {
                    data = remoteMessage.getData();
                    return data;
                }

                MinevelLogger.Loggers.d("invalid remote message: " + message, new Object[0]);
            }
            data = null;

        return data;
    }
}
