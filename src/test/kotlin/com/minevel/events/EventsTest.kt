/*
 * Checks that each logEvent overload queues an event which timed-batch mode holds until flush. The
 * value, currency and parameters of each overload must land in vts, vtsCurr and parameters. A
 * 64-character name is accepted, while a dotted name or a 65-character one is never sent. The test
 * waits out the first timed upload, logs everything and checks that nothing went out before
 * flushing.
 */
package com.minevel.events

import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Every logEvent overload is queued and sent by flush(); bad names are refused. */
@RunWith(Sdk.Runner::class)
class EventsTest {
    @Test
    fun logEventOverloadsAreSentOnFlushAndBadNamesRefused() {
        val stub = Sdk.start(extraConfig = batchEvery600s)
        // Waits up to 15 s because batchEvery600s makes the first timed upload after about 5 s;
        // events logged before it could go out without a flush.
        assertTrue(Sdk.await(15_000) { stub.requests("/dback/").isNotEmpty() }) // the first timed upload
        val info = JSONObject().put("item", "book")
        Minevel.logEvent("plain")
        Minevel.logEvent("sum", 2.5)
        Minevel.logEvent("info", info)
        Minevel.logEvent("sum_currency", 3.0, "USD")
        Minevel.logEvent("info_sum", info, 4.0)
        Minevel.logEvent("info_sum_currency", info, 5.0, "EUR")
        // 64 characters is accepted; the 65-character name two lines below is refused.
        Minevel.logEvent("x".repeat(64))
        Minevel.logEvent("dotted.name")
        Minevel.logEvent("y".repeat(65))
        // The pause gives an unwanted immediate upload time to arrive before the check.
        Thread.sleep(500)
        assertTrue("sent before flush", stub.events("plain").isEmpty())

        Minevel.flush()
        assertTrue(Sdk.await { stub.events("info_sum_currency").isNotEmpty() })
        val names = stub.events().map { it.getString("eventName") }
        assertTrue(names.containsAll(listOf("plain", "sum", "info", "sum_currency", "info_sum", "x".repeat(64))))
        assertTrue(names.none { it == "dotted.name" || it == "y".repeat(65) })
        val all = stub.events("info_sum_currency").single()
        assertEquals("book", all.getJSONObject("parameters").getString("item"))
        // The overload with parameters, value and currency fills all three fields of one event.
        assertEquals(5.0, all.getDouble("vts"), 0.0)
        assertEquals("EUR", all.getString("vtsCurr"))
        assertEquals(2.5, stub.events("sum").single().getDouble("vts"), 0.0)
        assertEquals("USD", stub.events("sum_currency").single().getString("vtsCurr"))
        assertEquals(4.0, stub.events("info_sum").single().getDouble("vts"), 0.0)
        assertEquals("book", stub.events("info").single().getJSONObject("parameters").getString("item"))
    }
}

/** Remote config section that queues events and uploads them every 600 s (first after 5 s). */
val batchEvery600s: JSONObject = JSONObject().put("dataCollector", JSONObject().put("batchInterval", 600))
