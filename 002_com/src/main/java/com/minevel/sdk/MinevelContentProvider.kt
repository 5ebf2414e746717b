/*
 * Runs SDK setup from the provider's onCreate, which Android calls as the app process starts. It
 * installs a default logger, may replace the SDK type and version from manifest metadata, and
 * registers a preference recover helper and an FCM push handler in shared static slots. It then
 * configures AiDeal, geofencing and the inbox. The data-access overrides serve no content.
 */
package com.minevel.sdk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.push.PushHandler
import com.minevel.common.security.SecurityUtil
import com.minevel.internal.MinevelSdk
import com.minevel.internal.location.GeofenceServiceManager
import com.minevel.internal.push.fcm.FcmPushHandler
import com.minevel.internal.util.PreferenceRecoverUtilImpl
import com.syleza.sdk.AiqInbox

/**
 * Content Provider for Minevel SDK initialization.
 */
class MinevelContentProvider : ContentProvider() {

    /**
     * Both metadata values must be non-empty to replace MinevelSdk's type and version; if either
     * is missing or empty, the built-in values stay and are only logged.
     */
    private fun updateSubSdkInfoIfNecessary(context: Context) {
        val applicationInfo = MinevelUtil.getApplicationInfoWithMeta(context)
        val subSdkType = MinevelUtil.getManifestMetadata("com.minevel.internal.sub_sdk_type", null, applicationInfo)
        val subSdkVersion = MinevelUtil.getManifestMetadata("com.minevel.internal.sub_sdk_version", null, applicationInfo)

        val loggers = MinevelLogger.Loggers

        if (subSdkType.isNullOrEmpty() || subSdkVersion.isNullOrEmpty()) {
            loggers.d("SDK info: %s, %s", MinevelSdk.sdkType, MinevelSdk.sdkVersion)
        } else {
            loggers.d("Sub SDK info: %s, %s", subSdkType, subSdkVersion)
            MinevelSdk.sdkType = subSdkType
            MinevelSdk.sdkVersion = subSdkVersion
        }
    }

    override fun onCreate(): Boolean {
        // Without a context nothing is set up, and returning false reports that the provider
        // failed to start.
        val context = context?.applicationContext ?: return false
        Log.d("Minevel", "Create Minevel ContentProvider")

        // The logger must be installed before updateSubSdkInfoIfNecessary, because that method
        // logs through MinevelLogger.Loggers.
        MinevelLogger.Loggers.logger = MinevelLogger.Loggers.getDefaultLogger(context, false)
        updateSubSdkInfoIfNecessary(context)

        SecurityUtil.preferenceRecoverUtil = PreferenceRecoverUtilImpl()
        // Assigning by key replaces any handler already registered for Firebase, so only this FCM
        // handler stays under that key.
        PushHandler.pushHandlers[PushHandler.PushService.Firebase] = FcmPushHandler().apply { initialize(context) }


        // The cast throws ClassCastException if the application context is not an Application
        // instance.
        MinevelSdk.get().configureAiDeal(context as Application)
        GeofenceServiceManager.get().initialize(context)

        // Initialize AiqInbox
        AiqInbox.initialize(context)

        return true
    }

    // Following methods do nothing.
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
