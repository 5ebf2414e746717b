package com.minevel.sdk.push

import com.minevel.sdk.push.notification.NotificationListener

/**
 * A data container for holding all methods by Push service.
 */
@SuppressWarnings("unused")
interface Push {

    /**
     * Check if a raw FCM remote message is sent by Minevel.
     *
     * @param message an instance of com.google.firebase.messaging.RemoteMessage
     */
    @SuppressWarnings("unused")
    fun isMinevelPush(message: Any?): Boolean

    /**
     * Handle a raw FCM remote message, if it's sent by Minevel (see [isMinevelPush])
     *
     * @param message an instance of com.google.firebase.messaging.RemoteMessage
     *
     * @return true if the message has been handled, otherwise false.
     */
    @SuppressWarnings("unused")
    fun handlePushMessage(message: Any?): Boolean

    /**
     * A callback handle when FCM token is newly assigned or refreshed.
     *
     * Note that this method requires a custom `FirebaseMessagingService` to be registered in
     * **AndroidManifest.xml**.
     */
    @SuppressWarnings("unused")
    fun handlePushTokenUpdated()

    /**
     * Set to handle a action when push notification is clicked.
     *
     * @param listener a implementation of [NotificationListener]
     * with the method to be implemented [onClicked]
     */
    @SuppressWarnings("unused")
    fun setNotificationListener(listener: NotificationListener?)
}
