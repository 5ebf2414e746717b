/*
 * Runs ExampleApp and ExampleActivity under Robolectric with the SDK pointed at a BackendStub,
 * then checks that initialization reached Ready. The companion starts the stub and sets its
 * endpoint as a system property before the class runs, and closes it after. The test prints the
 * id, the state and every request the stub saw.
 */
package com.minevel.example

import com.minevel.sdk.Minevel
import com.minevel.stubs.BackendStub
import com.minevel.testing.Sdk
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Runs the example app under Robolectric against the back-end stand-in: `mvn -B -q test -Dtest=ExampleRun`. */
@RunWith(Sdk.Runner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    @Test
    fun run() {
        Sdk.awaitSettled()
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // The condition passed to Sdk.await is that some /dback request body contains the event
        // ExampleActivity logs in onCreate.
        Sdk.await { stub.requests("/dback").any { it.body.contains("example_screen_opened") } }
        println("initializationState: ${Minevel.initializationState.value} ${Minevel.InitializationState.lastError ?: ""}")
        println("minevelId: ${Minevel.minevelId}")
        println("the stand-in received:")
        stub.received.forEach { println("  ${it.method} ${it.path}${it.query?.let { q -> "?$q" } ?: ""} ${it.body}") }
        // The assertion comes after the prints, so the output appears even when it fails.
        assertEquals(Minevel.InitializationState.Ready, Minevel.initializationState.value)
    }

    companion object {
        lateinit var stub: BackendStub

        /** The stand-in starts before Robolectric creates ExampleApp, which reads its address. */
        @BeforeClass @JvmStatic fun startStandIn() {
            stub = BackendStub()
            // ExampleApp.onCreate reads this property when Robolectric creates the application, so
            // it must be set here first.
            System.setProperty(ExampleApp.ENDPOINT, stub.remoteConfigEndpoint)
        }

        @AfterClass @JvmStatic fun stopStandIn() = stub.close()
    }
}
