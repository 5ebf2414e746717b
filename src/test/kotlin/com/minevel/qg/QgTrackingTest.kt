/*
 * Drives the SDK through the QG facade and checks that each call reaches Minevel's own state or
 * what the backend stub received. The test logs seven event overloads, sets four profile fields
 * and flushes. It waits for the last expected data, then asserts the event names, value and
 * currency, per-item ids and profile fields. It then checks that data tracking changes made
 * through QG are read back by Minevel, and that renewing the id gives a new one.
 */
package com.minevel.qg

import com.minevel.events.events
import com.minevel.events.profiles
import com.minevel.sdk.Minevel
import com.minevel.push.app
import com.minevel.testing.Sdk
import com.syleza.sdk.DataTrackingConfig
import com.syleza.sdk.QG
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Events, profile, data tracking config and identity through a QG instance. */
@RunWith(Sdk.Runner::class)
class QgTrackingTest {
    @Test
    fun eventsProfileTrackingConfigAndIdGoThroughQg() {
        val stub = Sdk.start()
        val qg = QG.getInstance(app())
        val info = JSONObject().put("item", "book")
        qg.logEvent("plain")
        qg.logEvent("sum", 2.5)
        qg.logEvent("info", info)
        qg.logEvent("sum_currency", 3.0, "USD")
        qg.logEvent("info_sum", info, 4.0)
        qg.logEvent("info_sum_currency", info, 5.0, "EUR")
        // The cart overload takes an items array plus value, currency, a per-item event name and a
        // boolean. The assertions below expect one cart_item event per array element, in order,
        // each carrying that element's fields as its parameters.
        qg.logEvent("cart", JSONObject().put("items", JSONArray().put(JSONObject().put("id", "a")).put(JSONObject().put("id", "b"))),
            6.0, "JPY", "cart_item", false)
        qg.setUserId("user-7")
        qg.setEmail("ada@example.com")
        qg.setDayOfBirth(10)
        qg.setCustomUserParameter("plan", "gold")
        qg.flush()
        // Both the two cart_item events and the plan attribute must be present before anything is
        // asserted. A timeout fails here rather than in a later, vaguer assertion.
        assertTrue(Sdk.await { stub.events("cart_item").size == 2 && stub.profiles().has("plan") })
        val names = stub.events().map { it.getString("eventName") }
        assertTrue(names.toString(), names.containsAll(listOf("plain", "sum", "info", "sum_currency", "info_sum", "info_sum_currency", "cart")))
        // vts and vtsCurr are the fields where the five-argument overload's 5.0 and EUR are
        // expected.
        assertEquals(listOf(5.0, "EUR"), stub.events("info_sum_currency").single().let { listOf(it.getDouble("vts"), it.getString("vtsCurr")) })
        assertEquals(listOf("a", "b"), stub.events("cart_item").map { it.getJSONObject("parameters").getString("id") })
        assertEquals(listOf("user-7", "ada@example.com", 10, "gold"), stub.profiles().let { p -> listOf("user_id", "email", "day_of_birth", "plan").map { p.get(it) } })

        qg.setDataTrackingConfig(DataTrackingConfig(collectLocation = true, collectAaid = false, autoTrackUriOpened = false))
        Minevel.dataTrackingConfig.let { assertEquals(listOf(true, false, false), listOf(it.collectLocation, it.collectAaid, it.autoTrackUriOpened)) }
        // Mutating the returned config, rather than setting a new one, must still be visible
        // through Minevel.dataTrackingConfig.
        qg.getDataTrackingConfig().collectAaid = true
        assertTrue(Minevel.dataTrackingConfig.collectAaid)
        qg.disableLocationTracking()
        assertFalse(Minevel.dataTrackingConfig.collectLocation)

        val id = qg.getMinevelId()
        assertEquals(Minevel.minevelId, id)
        // The new id is polled for until it is non-empty and differs from the old one, rather than
        // read straight after the call.
        qg.renewMinevelId()
        assertTrue(Sdk.await { qg.getMinevelId().let { it.isNotEmpty() && it != id } })
    }
}
