/*
 * Checks that turning data collection off closes the socket and is saved in the AiDeal cache as
 * "aprDataCollection". While it is off, startLogging must send nothing. Once it is turned back on,
 * a start connects again.
 */
package com.minevel.aideal

import android.app.Activity
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** setDataCollection(false) disconnects, is kept, and blocks starts until it is turned back on. */
@RunWith(Sdk.Runner::class)
class AiDealDataCollectionTest {
    private val aiDeal = AiDealStandIns()

    @After
    fun close() = aiDeal.close()

    @Test
    fun dataCollectionOffDisconnectsAndBlocksStarts() {
        val socket = aiDeal.socket
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Minevel.aiDeal.startLogging(activity, aiDeal.item)
        assertTrue(Sdk.await { socket.events("minevel_id").isNotEmpty() })

        Minevel.aiDeal.setDataCollection(false)
        assertTrue(Sdk.await { socket.clients == 0 })
        assertEquals(false, aiDeal.dataCollection())
        Minevel.aiDeal.startLogging(activity, aiDeal.item)
        // The condition is never true, so this only pauses 1.5 s, giving a blocked start time to
        // send an init it must not send.
        Sdk.await(1_500) { false }
        // Only the init from the first start may be recorded.
        assertEquals(1, socket.events("init").size)
        assertEquals(0, socket.clients)

        Minevel.aiDeal.setDataCollection(true)
        Minevel.aiDeal.startLogging(activity, aiDeal.item)
        // Once collection is back on, the new start sends the second init.
        assertTrue(Sdk.await { socket.events("init").size == 2 })
    }
}
