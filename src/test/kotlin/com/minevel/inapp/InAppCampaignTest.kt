/*
 * Drives one badge campaign of type 1 through its life, served with a price >= 10 condition. The
 * test waits until the campaign id is stored in preferences before logging any event. A
 * product_viewed at price 5 leaves the screen empty, while one at 20 shows the container and logs
 * qg_inapp_displayed. After visibility is toggled off and on, a click on the message view logs
 * qg_inapp_clicked and opens the deep link, and the close button hides the badge and logs
 * qg_inapp_closed. The campaign shows again on a later event, and removeInAppCampaign takes it
 * down.
 */
package com.minevel.inapp

import android.app.Activity
import com.minevel.aiqua.sdk.inapp.ui.CloseButton
import com.minevel.aiqua.sdk.inapp.ui.MessageView
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.inapp.InApp.container
import com.minevel.inapp.InApp.sent
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppCampaignTest {

    @Test
    fun servedBadgeShowsOnItsEventThenClickHideAndCloseAreLogged() {
        val stub = Sdk.start()
        InApp.serve(stub, InApp.campaign(1001, 1, "product_viewed", priced = true) {
            put("icon", InApp.icon(stub)).put("text", "Hello").put("deepLink", "myapp://promo")
                .put("expanded", true).put("badgeCloseButton", true)
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Events logged before the campaign is stored could not trigger it.
        assertTrue(Sdk.await { PreferenceRepository(activity).campaignIdentifier.contains("1001") })

        Minevel.logEvent("product_viewed", JSONObject().put("price", 5))
        // Waits 1.5 s for a view that must not appear, since 5 fails the price condition.
        assertFalse("price below 10", Sdk.await(1500) { container(activity) != null })

        Minevel.logEvent("product_viewed", JSONObject().put("price", 20))
        assertTrue(Sdk.await { container(activity) != null && sent(stub, "qg_inapp_displayed").isNotEmpty() })
        assertEquals(1001L, sent(stub, "qg_inapp_displayed")[0].getJSONObject("parameters").getLong("notificationId"))

        Minevel.setInAppCampaignVisible(false)
        assertTrue(Sdk.await { container(activity) == null })
        Minevel.setInAppCampaignVisible(true)
        assertTrue(Sdk.await { container(activity) != null })

        InApp.find(container(activity)!!, MessageView::class.java)!!.performClick()
        assertTrue(Sdk.await { sent(stub, "qg_inapp_clicked").isNotEmpty() })
        // The click starts an activity for the campaign's deepLink, read from the Robolectric
        // shadow of the application.
        assertEquals("myapp://promo", shadowOf(activity.application).nextStartedActivity.dataString)

        container(activity)!!.findViewById<CloseButton>(com.syleza.qg.R.id.badgeCloseButton)!!.performClick()
        assertTrue(Sdk.await { container(activity) == null && sent(stub, "qg_inapp_closed").isNotEmpty() })

        // The campaign has no showOnce, so after closing it shows again on its trigger.
        Minevel.logEvent("product_viewed", JSONObject().put("price", 20))
        assertTrue(Sdk.await { container(activity) != null })
        Minevel.removeInAppCampaign()
        assertTrue(Sdk.await { container(activity) == null })
    }
}
