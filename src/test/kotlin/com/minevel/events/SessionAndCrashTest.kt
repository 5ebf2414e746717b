package com.minevel.events

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** A session goes to the analytics endpoint; an uncaught exception is stored and reported on the next start. */
@RunWith(Sdk.Runner::class)
class SessionAndCrashTest {
    @Test
    fun sessionAndCrashReachTheEndpointsOfTheRemoteConfig() {
        val stub = Sdk.start()
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(Sdk.await { stub.requests("/analytics").any { it.json().optString("event") == "sessions" } })

        // Thrown from a com.minevel frame (this test's package), so the handler takes it for the SDK's own.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        Thread.sleep(300)
        assertTrue(stub.requests("/errors").isEmpty())

        val app = ApplicationProvider.getApplicationContext<Application>()
        Minevel.initialize(app, mapOf(Sdk.ENDPOINT to stub.remoteConfigEndpoint, Minevel.CONFIG_APP_ID to Sdk.APP_ID))
        assertTrue(Sdk.await { stub.requests("/errors").any { "boom" in it.body } })
        assertTrue(Sdk.await { stub.requests("/analytics").any { it.json().optString("event") == "fatal_error" && "boom" in it.body } })
    }
}
