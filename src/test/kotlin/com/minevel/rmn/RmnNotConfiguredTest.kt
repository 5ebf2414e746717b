/*
 * Checks that marketplace id 0 leaves the retail-media module uninitialised without blocking
 * start-up. Initialization still reaches Ready, a banner request answers with ModuleNotInitialized
 * and then onCompleted, and the ad service receives nothing.
 */
package com.minevel.rmn

import com.minevel.sdk.AsyncResult
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.sdk.rmn.model.PostBannerAdsResponse
import com.minevel.stubs.BackendStub
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(Sdk.Runner::class)
class RmnNotConfiguredTest {
    @Test
    fun marketPlaceIdZeroGivesTheNotInitialisedRmn() {
        val adService = BackendStub()
        Sdk.start(extraConfig = JSONObject().put("retailMediaNetwork", adService.rmnConfig(0)))
        assertEquals(Minevel.InitializationState.Ready, Minevel.initializationState.value)

        val calls = mutableListOf<Any>()
        Minevel.rmn.getBannerAds(1, 1, object : AsyncResult<PostBannerAdsResponse>() {
            override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) { calls += error }
            override fun onCompleted() { calls += "completed" }
        })
        // No wait precedes this check, so both callbacks must already have run by the time
        // getBannerAds returns.
        assertEquals(listOf(MinevelError.ModuleNotInitialized, "completed"), calls)
        assertTrue(adService.received.isEmpty())
    }
}
