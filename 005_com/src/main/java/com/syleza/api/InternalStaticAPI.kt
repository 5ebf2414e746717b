/*
 * Declares internal setup calls: tracking the current activity for in-app display, in-app
 * initialization and SDK setup for hybrid apps.
 */
package com.syleza.api

import android.app.Activity
import android.app.Application
import android.content.Context

interface InternalStaticAPI {
    fun setInAppCurrActivity(currActivity: Activity)
    fun initializeInApp(application: Application)
    fun initializeSdkForHybrid(
        context: Context, sdkType: String, sdkVersion: String,
        appId: String
    )

    /**
     * Same as the four-argument form, plus a senderId.
     */
    fun initializeSdkForHybrid(
        context: Context,
        sdkType: String,
        sdkVersion: String,
        appId: String,
        senderId: String
    )
}
