/*
 * Checks start-up. The Firebase push handler is already registered before Sdk.start, through the
 * manifest's providers that the runner installs. After start the SDK is Ready and has fetched its
 * app's config file.
 */
package com.minevel.sdk

import com.minevel.common.push.PushHandler
import com.minevel.testing.Sdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** initialize → remote config from the stand-in → Ready (what the manifest's provider set up included). */
@RunWith(Sdk.Runner::class)
class StartTest {
    @Test
    fun initializeReachesReadyWithRemoteConfigFromTheStandIn() {
        assertNotNull(PushHandler.pushHandlers[PushHandler.PushService.Firebase])
        val stub = Sdk.start()
        assertEquals(Minevel.InitializationState.Ready, Minevel.initializationState.value)
        assertTrue(stub.requests("/config/${Sdk.APP_ID}.json").isNotEmpty())
    }
}
