/*
 * Checks that opening a link with utm_source, utm_campaign and asi parameters logs an
 * aiq_deep_link_redirected event carrying them. An event logged afterwards within the attribution
 * window must carry the same utm values at its top level, and asi with the window length under
 * ads. The stub is started with immediate uploads and the one-hour window built by deepLinkWindow.
 */
package com.minevel.events

import android.net.Uri
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** handleUriOpened records the link's utm parameters and later events carry the attribution. */
@RunWith(Sdk.Runner::class)
class DeepLinkTest {
    @Test
    fun openedUriIsTrackedAndAttributesLaterEvents() {
        val stub = Sdk.start(extraConfig = deepLinkWindow(3600))
        Minevel.handleUriOpened(Uri.parse("https://shop.example/p/1?utm_source=mail&utm_campaign=spring&asi=ad-9"))
        Minevel.logEvent("purchase")
        // Both events are awaited in one condition, since either may arrive first or in a separate
        // upload.
        assertTrue(Sdk.await { stub.events("purchase").isNotEmpty() && stub.events("aiq_deep_link_redirected").isNotEmpty() })
        val redirected = stub.events("aiq_deep_link_redirected").single().getJSONObject("parameters")
        assertEquals("mail", redirected.getString("utm_source"))
        assertEquals("spring", redirected.getString("utm_campaign"))
        assertEquals("ad-9", redirected.getString("asi"))
        val purchase = stub.events("purchase").single()
        assertEquals("mail", purchase.getString("utm_source"))
        assertEquals("spring", purchase.getString("utm_campaign"))
        // Unlike the utm values, asi sits under ads on the attributed event.
        assertEquals("ad-9", purchase.getJSONObject("ads").getString("asi"))
        // The window from the remote config, 3600 s, is carried on the attributed event.
        assertEquals(3600L, purchase.getJSONObject("ads").getLong("attribution_window"))
    }
}

/** Remote config section: immediate uploads and a deep-link attribution window of [seconds]. */
fun deepLinkWindow(seconds: Long): JSONObject =
    JSONObject().put("dataCollector", JSONObject().put("batchInterval", 0).put("deepLinkAttributionWindow", seconds))
