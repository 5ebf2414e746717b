package com.minevel.example

import android.app.Application
import com.minevel.sdk.Minevel

/** The example app: starts the SDK from its Application, as an app does. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Only this run points the SDK at the local stand-in (see ExampleRun); an app names just its app id.
        val endpoint = System.getProperty(ENDPOINT)
        Minevel.initialize(this, mapOf(Minevel.CONFIG_APP_ID to APP_ID) + listOfNotNull(endpoint?.let { ENDPOINT to it }))
    }

    companion object {
        const val APP_ID = "example-app"
        const val ENDPOINT = "com.minevel.internal.remoteconfig.endpoint"
    }
}
