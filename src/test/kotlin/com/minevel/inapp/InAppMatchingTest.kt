/*
 * Checks which served campaigns a trigger event shows. Campaign 3003 has ended and 3002 starts an
 * hour from now, so promo_event shows neither. Campaign 3001 on cart_viewed needs at least two
 * product_viewed events within the last 60 minutes and is marked showOnce. Each shownAfter call
 * logs events and waits up to 1.5 s, and the logged views add up across the calls, so the
 * assertions must run in this order.
 */
package com.minevel.inapp

import android.app.Activity
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.inapp.InApp.container
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppMatchingTest {
    /**
     * Set after the campaigns are served, and read by the helpers below.
     */
    private lateinit var activity: Activity

    /** Logs [events] and reports whether a campaign comes on screen within a while. */
    private fun shownAfter(vararg events: String): Boolean {
        events.forEach { Minevel.logEvent(it) }
        // A false result always takes the full 1.5 s.
        return Sdk.await(1500) { container(activity) != null }
    }

    /**
     * Removes the shown campaign and reports whether its container is gone.
     */
    private fun removed() = Minevel.removeInAppCampaign().let { Sdk.await { container(activity) == null } }

    @Test
    fun preconditionCountsLoggedEventsAndCampaignsKeepTheirTimeWindowAndCap() {
        val stub = Sdk.start()
        // In seconds, like the campaigns' startTime and endTime.
        val now = System.currentTimeMillis() / 1000
        val twoViews = JSONObject().put("eventName", "product_viewed").put("count", 2).put("countOperator", ">=")
            .put("operator", "AND").put("conditions", JSONArray())
        InApp.serve(stub,
            InApp.campaign(3001, 1, "cart_viewed") {
                put("icon", InApp.icon(stub)).put("showOnce", true).put("preconditions", JSONObject()
                    .put("timeRange", JSONObject().put("unit", "minute").put("value", 60))
                    .put("includes", JSONObject().put("operator", "AND").put("events", JSONArray().put(twoViews)))
                    .put("excludes", JSONObject().put("operator", "OR").put("events", JSONArray())))
            },
            InApp.campaign(3003, 1, "promo_event") { put("icon", InApp.icon(stub)).put("endTime", now - 10) },
            InApp.campaign(3002, 1, "promo_event") { put("icon", InApp.icon(stub)).put("startTime", now + 3600) })
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Waits until campaign 3002 is stored in preferences, before any trigger event is logged.
        assertTrue(Sdk.await { PreferenceRepository(activity).campaignIdentifier.contains("3002") })

        assertFalse("one ended, one not started", shownAfter("promo_event"))
        assertFalse("no view logged", shownAfter("cart_viewed"))
        // This view is the first in the time range, one short of the required count of 2.
        assertFalse("one view logged", shownAfter("product_viewed", "cart_viewed"))
        // The second view brings the count to 2, so 3001 shows.
        assertTrue("two views logged", shownAfter("product_viewed", "cart_viewed"))
        assertTrue(removed())
        // A third view still meets the count, so only showOnce keeps the campaign from showing.
        assertFalse("shown once only", shownAfter("product_viewed", "cart_viewed"))
    }
}
