package com.minevel.sdk.push

import com.minevel.sdk.push.notification.NotificationListener

/**
 * The Public Push API Interface.
 */
interface Push {

    /**
     * Check if the push is from Minevel
     *
     * @param message The push message notification
     * @return True if the push message is from Minevel; otherwise, false
     */
    fun isMinevelPush(message: Any?): Boolean

    /**
     * Handles when a push notification is received. This function can be called when a user views
     * a notification or to silence a notification in the background. This function should be called
     * regardless of when your app is running so that you have the opportunity to collect and report
     * it to the Minevel Server. Additionally, it is recommended to call this function when push messages
     * are received, rather than when the user interacts with the app, as this can result in inaccurate
     * open rates when multiple push messages are sent before the app is first opened, avoiding possible
     * measurement errors that may alter your business decisions.
     *
     * @param message The push message notification
     * @return True if the push message has been handled successfully; otherwise, false
     */
    fun handlePushMessage(message: Any?): Boolean

    /**
     * Reports that the device's push notification token has changed. This usually occurs during the
     * app's initial run, when the user reinstalls the app, or under other specific circumstances
     * outlined by the push notification service.
     *
     */
    fun handlePushTokenUpdated()

    /**
     * Sets up a notification listener that gets invoked only when an Minevel push message is clicked.
     * This listener is specifically for AiShell's notification timelines (AiShell's notification
     * barcode). This is different from OnPushNotificationClickedListener, which only gets notified
     * when a non-AiShell's notification is interacted with.
     *
     * Example of setting up the listener to receive push notifications:
     *
     * ```
     * push.setNotificationListener(new NotificationListener() {
     *     @Override
     *     public void onClicked(@NonNull Notification notification) {
     *         Log.d(TAG, "Push JSON payload: " + notification.getRawJsonString());
     *     }
     * });
     * ```
     * @param listener The notification listener
     */
    fun setNotificationListener(listener: NotificationListener)
}
