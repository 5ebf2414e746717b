package com.minevel.aideal

import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.ListView
import com.minevel.sdk.Minevel
import com.minevel.sdk.aideal.Action
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** startLogging(activity, scrollable view) → init, its ids kept, minevel_id, screen view, behaviour, cart click, stop. */
@RunWith(Sdk.Runner::class)
class AiDealActivityTest {
    private val aiDeal = AiDealStandIns()

    @After
    fun close() = aiDeal.close()

    @Test
    fun activityLoggingSendsInitIdsScreenViewBehaviorAndCartClick() {
        val socket = aiDeal.socket
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // An empty adapter is enough for the list to serve as the scroll target.
        val list = ListView(activity).apply { adapter = ArrayAdapter(activity, 0, listOf<String>()) }
        Minevel.aiDeal.startLogging(activity, list, aiDeal.item)

        assertTrue(Sdk.await { socket.events("minevel_id").isNotEmpty() })
        assertEquals("[\"item\"]", aiDeal.init(0).getJSONArray("page_types").toString())
        assertTrue(aiDeal.init(0).getBoolean("is_login"))
        // The ids the socket acknowledged must equal the ones stored locally, compared key by key.
        listOf("uuid", "usid", "sid").forEach { assertEquals(socket.acked[0].getString(it), aiDeal.stored(it)) }
        assertEquals(Minevel.minevelId, JSONObject(socket.events("minevel_id")[0].data!!).getString("minevel_id"))
        assertTrue(Sdk.await { aiDeal.sent("mobile_screen_viewed").isNotEmpty() })

        list.scrollTo(0, 120)
        // A longer 5 s wait gives the scroll report more time than the default wait.
        assertTrue(Sdk.await(5_000) { socket.events("user_behavior").any { it.data!!.contains("scroll") } })

        Minevel.aiDeal.logAction(Action.DidAddToCart)
        assertTrue(Sdk.await { socket.events("cart_button_click").isNotEmpty() })

        Minevel.aiDeal.stopLogging(activity)
        // Stopping must close the connection, which shows as zero connected clients.
        assertTrue(Sdk.await { socket.clients == 0 })
    }
}
