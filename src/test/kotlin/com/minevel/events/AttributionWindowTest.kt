/*
 * Checks that events pick up attribution data only inside their windows. Every window is set to 2,
 * and the test records a viewed notification 41, a clicked notification 42 and an opened link with
 * utm_source and asi. The event logged at once must carry all four, while one logged after 2.1 s
 * must carry none of them.
 */
package com.minevel.events

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.minevel.aiqua.sdk.Utility
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Attribution windows: a viewed or clicked notification and an opened link attribute events only within their window. */
@RunWith(Sdk.Runner::class)
class AttributionWindowTest {
    @Test
    fun eventsAreAttributedOnlyWithinTheWindows() {
        // The link window comes from the extra config, and the two setters below set the view and
        // click windows, all to 2.
        val stub = Sdk.start(extraConfig = deepLinkWindow(2))
        val app = ApplicationProvider.getApplicationContext<Application>()
        Minevel.setAttributionWindow(2)
        Minevel.setClickAttributionWindow(2)
        Utility.setLastNotificationViewed(app, 41)
        Utility.setLastNotificationClicked(app, 42)
        // The link's utm_source becomes a top-level field and asi goes under "ads", matching what
        // the checks below read.
        Minevel.handleUriOpened(Uri.parse("https://shop.example/?utm_source=mail&asi=ad-9"))
        Minevel.logEvent("inside")
        // Sleeping 2.1 s goes just past the windows of 2 set above, so the next event is outside
        // all of them.
        Thread.sleep(2_100)
        Minevel.logEvent("outside")
        // Both events are awaited together because uploads happen asynchronously.
        assertTrue(Sdk.await { stub.events("inside").isNotEmpty() && stub.events("outside").isNotEmpty() })
        val inside = stub.events("inside").single()
        assertEquals(41L, inside.getLong("notificationId"))
        assertEquals(42L, inside.getLong("lastClkdNotId"))
        assertEquals("mail", inside.getString("utm_source"))
        assertEquals("ad-9", inside.getJSONObject("ads").getString("asi"))
        val outside = stub.events("outside").single()
        // Each attribution field is checked by name, so the assertion message shows which one
        // leaked.
        listOf("notificationId", "lastClkdNotId", "utm_source", "ads").forEach { assertFalse(it, outside.has(it)) }
    }
}
