package com.minevel.sdk.push.notification

/**
 * The notification listener, whose listener method gets invoked once an Minevel push message is clicked,
 * which consists of the following three field components:
 * 1. Display Time (used for both timeline arrangement and search functions to maintain data integrity)
 * 2. Raw JSON Data (the original data from Push Server in JSON format)
 * 3. Key-Value Pairs (used for both placeholders and search functions)
 */
fun interface NotificationListener {
    /**
     * Invoked when a notification is clicked
     *
     * @param notification The notification that is clicked
     */
    fun onClicked(notification: Notification)
}
