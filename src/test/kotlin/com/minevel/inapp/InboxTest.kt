/*
 * Checks the inbox flow over the user endpoint. fetchInboxMessages asks with inapp=1 and keeps
 * only campaigns of type 4 as inbox messages, which getInboxes filters by unread, read and deleted
 * status. Statuses set with setStatus survive a later fetch. Messages the server stops serving are
 * dropped on the next fetch, and a record limit of 0 makes loadInboxes keep none of the stored
 * ones. fetch turns the callback into a result string so each step can be checked in order.
 */
package com.minevel.inapp

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.testing.Sdk
import com.syleza.sdk.AiqInbox
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    /**
     * Ids of the messages whose status is among those flagged true; for example (true, true,
     * false) gives both unread and read ones.
     */
    private fun ids(unread: Boolean, read: Boolean, deleted: Boolean) =
        Minevel.aiqua.getInboxes(unread, read, deleted).map { it.notificationId }.toSet()

    private fun fetch(): String {
        // Stays empty until a callback runs, then holds success or the error's name.
        val outcome = AtomicReference("")
        Minevel.aiqua.fetchInboxMessages(object : AsyncResult<Void>() {
            override fun onSuccess(result: Void?) = outcome.set("success")
            override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) = outcome.set(error.name)
        })
        // The await's result is ignored; on timeout the empty string is returned and fails the
        // caller's check.
        Sdk.await { outcome.get().isNotEmpty() }
        return outcome.get()
    }

    @Test
    fun inboxMessagesAreFetchedFromTheUserEndpointThenReadAndDeleted() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val stub = Sdk.start()
        val message = { id: Long -> InApp.campaign(id, 4, "none") { put("title", "T$id").put("text", "Body").put("image", "").put("deepLink", "myapp://m$id") } }
        // 4003 is type 1, so it does not become an inbox message.
        InApp.serve(stub, message(4001), message(4002), InApp.campaign(4003, 1, "none"))

        assertEquals("success", fetch())
        assertTrue(stub.requests("/user").last().query!!.contains("inapp=1"))
        assertEquals(setOf("4001", "4002"), ids(true, false, false))
        assertEquals("T4001", Minevel.aiqua.getInboxes(true, false, false).first { it.notificationId == "4001" }.title)

        Minevel.aiqua.getInboxes(true, false, false).forEach {
            // 4001 is marked read and 4002 deleted.
            it.setStatus(app, if (it.notificationId == "4001") AiqInbox.Status.READ else AiqInbox.Status.DELETED)
        }
        assertEquals(setOf("4001"), ids(false, true, false))
        assertEquals(setOf("4002"), ids(false, false, true))

        assertEquals("success", fetch())
        // Both messages are served again, yet 4001 keeps its read status and 4002 stays deleted.
        assertEquals("statuses kept across a fetch", setOf("4001"), ids(true, true, false))
        stub.userData = JSONObject().put("inapp", JSONObject().put("campaigns", JSONArray().put(message(4001))))
        assertEquals("success", fetch())
        // Only 4001 is served now, so 4002 is gone even from the deleted list.
        assertEquals("what the server no longer serves is gone", setOf("4001"), ids(true, true, true))
        Minevel.aiqua.updateInboxRecordLimit(0)
        AiqInbox.loadInboxes(app)
        assertEquals("a limit of 0 loads none of the stored messages", emptySet<String>(), ids(true, true, true))
    }
}
