/*
 * Checks logging from both an androidx Fragment and a platform android.app.Fragment hosted in one
 * FragmentActivity. It also checks that the RESET_SESSION broadcast clears the session ids but
 * keeps the user id. After the broadcast, the stored usid and sid are gone while uuid stays. The
 * second start's init then carries the same uuid and no usid, and the usid stored afterwards
 * differs from the first acknowledged one.
 */
package com.minevel.aideal

import android.content.Intent
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.minevel.sdk.Minevel
import com.minevel.sdk.aideal.Attributes
import com.minevel.sdk.aideal.PageType
import com.minevel.testing.Sdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** startLogging with an androidx and a platform Fragment; the RESET_SESSION broadcast ends the session, not the user. */
@RunWith(Sdk.Runner::class)
class AiDealFragmentTest {
    private val aiDeal = AiDealStandIns()

    @After
    fun close() = aiDeal.close()

    @Test
    fun fragmentsLogAndTheResetBroadcastStartsANewSession() {
        val socket = aiDeal.socket
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches each fragment at once, so it has a host before logging starts.
        val fragment = Fragment().also { host.supportFragmentManager.beginTransaction().add(it, "x").commitNow() }
        // The platform Fragment API is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val platform = android.app.Fragment().also { host.fragmentManager.beginTransaction().add(it, "p").commitNow() }

        Minevel.aiDeal.startLogging(fragment, aiDeal.item)
        assertTrue(Sdk.await { socket.events("minevel_id").size == 1 })

        // The broadcast carries a timer extra of 0, and the checks below wait until the stored
        // usid is cleared.
        host.sendBroadcast(Intent("com.minevel.aideal.RESET_SESSION").putExtra("timer", 0))
        assertTrue(Sdk.await { aiDeal.stored("usid") == null })
        assertNull(aiDeal.stored("sid"))
        assertFalse(aiDeal.stored("uuid").isNullOrEmpty())

        Minevel.aiDeal.startLogging(platform, ListView(host), Attributes.Builder().pageType(PageType.CART).build())
        assertTrue(Sdk.await { socket.events("minevel_id").size == 2 })
        // init(1) is the second init, and its CART attributes replace the item page type of the
        // first start.
        assertEquals("[\"cart\"]", aiDeal.init(1).getJSONArray("page_types").toString())
        assertEquals(socket.acked[0].getString("uuid"), aiDeal.init(1).getString("uuid"))
        assertFalse(aiDeal.init(1).has("usid"))
        // A new usid is stored once the second connection is acknowledged.
        assertNotEquals(socket.acked[0].getString("usid"), aiDeal.stored("usid"))

        Minevel.aiDeal.stopLogging(fragment)
        Minevel.aiDeal.stopLogging(platform)
        // Both fragments must be stopped before the client count drops to zero.
        assertTrue(Sdk.await { socket.clients == 0 })
    }
}
