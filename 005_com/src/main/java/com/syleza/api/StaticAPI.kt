package com.syleza.api

import android.app.Application
import android.content.Context
import com.syleza.sdk.AiqInbox
import com.syleza.sdk.QG

interface StaticAPI {
    /**
     * Initialize for both Firebase (appId) and Manual (appId & senderId) mode
     * @param application an instance of the host application
     * *
     * @param appId your minevel application ID - required for both Firebase and Manual mode
     * *
     * @param senderId your Google Cloud Messaging sender ID - only required for Manual mode
     */
    fun initializeSdk(application: Application, appId: String, senderId: String)

    /**
     * Return the QG instance for this app.
     *
     * @param context the context of the host application
     * *
     * @return the QG instance for this app.
     */
    fun getInstance(context: Context): QG

    /**
     * Initialize with only the appId.
     *
     * @param application an instance of the host application
     * *
     * @param appId    your minevel application ID
     */
    fun initializeSdk(application: Application, appId: String)

    /**
     * Renew the Minevel User ID for this app. This will generate and save a new
     * Minevel User ID which will be used for different user.
     *
     * @param context the context of the host application
     */
    fun renewUserId(context: Context)

    /**
     * Log FCM KEY on to debug log
     *
     * @param context the context of the host application
     */
    fun logFcmId(context: Context)

    /**
     * Fetching takes a context and reports through a callback, while getInboxes below returns an
     * array directly.
     */
    fun fetchInboxMessages(context: Context, fetchCallback: AiqInbox.FetchCallback)

    /**
     * Each flag selects one inbox state to include in the returned array.
     */
    fun getInboxes(
        getUnread: Boolean,
        getRead: Boolean,
        getDeleted: Boolean
    ): Array<AiqInbox>

    fun updateInboxRecordLimit(limit: Int)
    /**
     * Takes the message as a String, unlike InstanceAPI.isMinevelPush, which accepts Any.
     */
    fun isQGMessage(message: String): Boolean
}
