package com.minevel.sdk

import com.minevel.testing.Sdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** No app id → Error with lastError, nothing asked of the back end. */
@RunWith(Sdk.Runner::class)
class StartWithoutAppIdTest {
    @Test
    fun initializeWithoutAppIdEndsInError() {
        val stub = Sdk.start(appId = null)
        assertEquals(Minevel.InitializationState.Error, Minevel.initializationState.value)
        assertEquals(MinevelError.AppIdNotSet, Minevel.InitializationState.lastError)
        assertEquals(0, stub.received.size)
    }
}
