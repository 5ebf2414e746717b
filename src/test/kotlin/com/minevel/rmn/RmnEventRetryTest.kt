/*
 * Follows a retail-media event whose send fails. It is kept in the local event store, dropped when
 * the id is renewed, and resent by flush or by one pass of the retry loop. Each step goes through
 * clickFailing and then checks the ad ids the ad service received, which include failed attempts
 * as well as resends.
 */
package com.minevel.rmn

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.minevel.internal.rmn.RmnEventDbAdapter
import com.minevel.sdk.Minevel
import com.minevel.sdk.rmn.model.ProductAd
import com.minevel.stubs.BackendStub
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(Sdk.Runner::class)
class RmnEventRetryTest {
    private val adService = BackendStub()
    /**
     * A nonzero marketplace id configures the module; id 0 leaves it uninitialised, as
     * RmnNotConfiguredTest checks.
     */
    private val backend = Sdk.start(extraConfig = JSONObject().put("retailMediaNetwork", adService.rmnConfig(7)))

    private fun sentAdIds() = adService.requests("/rmn/v0/proxy/events").map { it.json().getString("ad_id") }

    /** Clicks [adId] while the events endpoint fails, and waits until the event is kept. */
    private fun clickFailing(adId: String) {
        adService.failRmnEvents = true
        Minevel.rmn.logProductAdClicked(ProductAd(adId = adId, productId = "p"), 1, "")
        // Waits for exactly one stored event, which holds only because the earlier step has
        // emptied the store.
        assertTrue(Sdk.await { RmnEventDbAdapter().getEventsCount(ApplicationProvider.getApplicationContext()) == 1 })
        adService.failRmnEvents = false
    }

    @Test
    fun failedEventsAreKeptClearedOnRenewAndResentOnFlushAndByTheRetryLoop() {
        clickFailing("ad1")
        Minevel.renewMinevelId()
        assertTrue(Sdk.await { RmnEventDbAdapter().getEventsCount(ApplicationProvider.getApplicationContext()) == 0 })

        clickFailing("ad2")
        Minevel.flush()
        // ad1 appears once, for its failed attempt only, since the renewal cleared it. ad2 appears
        // twice: failed, then resent by flush.
        assertTrue(Sdk.await { sentAdIds() == listOf("ad1", "ad2", "ad2") })

        clickFailing("ad3")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)) // one pass of the retry loop
        assertTrue(Sdk.await { sentAdIds().size == 5 })
        // Each failed attempt precedes its resend: ad3 fails, then the retry loop sends it again.
        assertEquals(listOf("ad1", "ad2", "ad2", "ad3", "ad3"), sentAdIds())

        clickFailing("ad4")
        adService.failRmnEvents = true
        Minevel.flush() // fails too: the event stays for the retry loop
        // 5 earlier requests plus ad4's failed click plus the failing flush make 7.
        assertTrue(Sdk.await { sentAdIds().size == 7 })
        adService.failRmnEvents = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // The eighth request is the retry loop's successful resend of ad4.
        assertTrue(Sdk.await { sentAdIds().size == 8 })
        assertEquals("ad4", sentAdIds().last())
    }
}
