package com.minevel.events

import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The queue's rules: 100 queued rows are sent without waiting; only {"success":true} deletes sent rows. */
@RunWith(Sdk.Runner::class)
class EventQueueRulesTest {
    @Test
    fun hundredRowsAreSentAtOnceAndRowsStayUntilSuccess() {
        val stub = Sdk.start(extraConfig = batchEvery600s)
        assertTrue(Sdk.await(15_000) { stub.requests("/dback/").isNotEmpty() }) // the first timed upload
        repeat(99) { Minevel.logEvent("bulk_$it") }
        Thread.sleep(500)
        assertTrue(stub.events().none { it.getString("eventName").startsWith("bulk_") })
        Minevel.logEvent("bulk_99")
        assertTrue(Sdk.await { stub.events().count { it.getString("eventName").startsWith("bulk_") } == 100 })

        // A flush while a send is running is dropped in timed mode, so the flushes below repeat until the rows arrive.
        stub.dataReply = JSONObject().put("success", false)
        Minevel.logEvent("kept")
        assertTrue(Sdk.await { Minevel.flush(); stub.events("kept").size >= 2 }) // refused, so sent again
        Thread.sleep(300)
        stub.dataReply = JSONObject().put("success", true)
        Minevel.logEvent("after")
        assertTrue(Sdk.await { Minevel.flush(); stub.events("after").isNotEmpty() })
        Minevel.logEvent("last")
        assertTrue(Sdk.await { Minevel.flush(); stub.events("last").isNotEmpty() })
        val uploads = stub.requests("/dback/").map { it.body }
        assertTrue(uploads.single { "\"after\"" in it }.contains("\"kept\""))
        assertFalse(uploads.single { "\"last\"" in it }.contains("\"kept\""))
        assertEquals(1, stub.events("kept").map { it.getString("uuid") }.toSet().size)
    }
}
