package com.minevel.qg

import android.app.Activity
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.inapp.InApp
import com.minevel.inapp.InApp.container
import com.minevel.testing.Sdk
import com.syleza.sdk.AiqInbox
import com.syleza.sdk.QG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** In-app campaigns paused per activity class and hidden, and the inbox, through QG. */
@RunWith(Sdk.Runner::class)
class QgInAppTest {
    @Test
    fun inAppIsPausedPerActivityClassHiddenAndInboxFetched() {
        val stub = Sdk.start()
        val inbox = { id: Long -> InApp.campaign(id, 4, "none") { put("title", "T$id").put("text", "Body").put("image", "").put("deepLink", "") } }
        InApp.serve(stub, InApp.campaign(3001, 1, "show_badge") { put("icon", InApp.icon(stub)).put("text", "Hi") }, inbox(4001), inbox(4002))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        QG.setInAppCurrActivity(activity)
        val qg = QG.getInstance(activity)
        assertTrue(Sdk.await { PreferenceRepository(activity).campaignIdentifier.contains("3001") })

        qg.logEvent("show_badge")
        assertTrue(Sdk.await { container(activity) != null })
        val paused = Robolectric.buildActivity(PausedActivity::class.java)
        qg.hideInApp(paused.get())
        paused.setup()
        assertFalse("not moved to a paused activity class", Sdk.await(1_500) { container(paused.get()) != null })
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(Sdk.await { container(next) != null })
        qg.hideInAppCampaigns()
        assertTrue(Sdk.await { container(next) == null })

        var fetched: Pair<Boolean, String>? = null
        QG.fetchInboxMessages(activity) { success, error -> fetched = success to error }
        assertTrue(Sdk.await { fetched != null })
        assertEquals(true to "", fetched)
        assertEquals(setOf("4001", "4002"), QG.getInboxes(true, false, false).map { it.notificationId }.toSet())
        QG.updateInboxRecordLimit(1)
        assertEquals(1, QG.getInboxes(true, true, true).size)
        stub.close()
        fetched = null
        QG.fetchInboxMessages(activity) { success, error -> fetched = success to error }
        assertTrue(Sdk.await { fetched != null })
        assertEquals("a failed fetch is reported as failed", false, fetched!!.first)
    }

    class PausedActivity : Activity()
}
