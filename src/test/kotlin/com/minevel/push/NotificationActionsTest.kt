/*
 * Drives four notification pushes end to end under Robolectric: each is handed to
 * Minevel.handlePushMessage, the queued work is run through the WorkQueueJobScheduler shadow, and
 * intents of the one posted notification are fired by hand. Activity intents pass through the
 * trampoline activity before their effects are checked. The copy and delete steps share one
 * notification, and the quick-reply checks read the activity that the trampoline starts next.
 */
package com.minevel.push

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.minevel.aiqua.sdk.NotificationInterceptionActivity
import com.minevel.aiqua.sdk.QuickReplyActivity
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import com.syleza.qg.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The copy-text and dismiss action buttons, deleting a notification, and the quick replies for an e-mail address and a phone number. */
@RunWith(Sdk.Runner::class)
@Config(shadows = [WorkQueueJobScheduler::class])
class NotificationActionsTest {
    /**
     * Asserts the push is accepted, runs the queued work that posts it and returns the
     * notification; single() fails unless exactly one notification is showing at that moment.
     */
    private fun show(message: String) = notifications().run {
        assertTrue(Minevel.handlePushMessage(message))
        WorkQueueJobScheduler.runWork()
        allNotifications.single()
    }

    /** What Android does with an activity PendingIntent: it starts the trampoline activity. */
    private fun trampoline() {
        // Robolectric only records an activity start, so the trampoline is created from the
        // recorded intent, and the work it queues is then run.
        Robolectric.buildActivity(NotificationInterceptionActivity::class.java, shadowOf(app()).nextStartedActivity).create()
        WorkQueueJobScheduler.runWork()
    }

    @Test
    fun copyTextDeleteAndQuickReply() {
        val stub = Sdk.start()
        // A copyText push whose payload holds the text that must reach the clipboard and the toast
        // text, with one action button.
        val copy = show(message(9, "type" to "copyText", "qgPayload" to JSONObject().put("qgTextToCopy", "CODE9").put("qgToast", "Copied"),
            "actions" to JSONArray().put(JSONObject().put("id", "copy").put("text", "Copy"))))
        // The button's intent only starts an activity; the copy happens once trampoline() creates
        // that activity.
        copy.actions.single().actionIntent.send()
        trampoline()
        // Runs what was posted to the main looper, so the clipboard and toast are set before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("CODE9", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
        assertEquals(1, notifications().allNotifications.size) // a copy action leaves the notification
        // The click is also reported as exactly one actionClicked event carrying the button id.
        assertEquals("copy", stub.awaitEvents("actionClicked").single().getJSONObject("parameters").getString("actionId"))

        // The delete intent of the same notification is handled through the main looper and the
        // job queue, after which nothing is showing.
        copy.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        WorkQueueJobScheduler.runWork()
        assertTrue(notifications().allNotifications.isEmpty())

        show(message(11, "actions" to JSONArray().put(JSONObject().put("id", "later").put("text", "Later").put("deepLink", "notify://dismiss"))))
            .actions.single().actionIntent.send() // a broadcast: a dismiss needs no activity
        shadowOf(Looper.getMainLooper()).idle()
        WorkQueueJobScheduler.runWork()
        // The dismiss is reported with the id of the button that caused it.
        assertEquals("later", stub.awaitEvents("qg_notification_dismissed").single().getJSONObject("parameters").getString("actionId"))
        assertTrue(notifications().allNotifications.isEmpty())

        // Tapping a fetchEmail notification leads, through the trampoline, to QuickReplyActivity.
        show(message(10, "type" to "fetchEmail")).contentIntent.send()
        trampoline()
        val reply = Robolectric.buildActivity(QuickReplyActivity::class.java, shadowOf(app()).nextStartedActivity).setup().get()
        // A valid address is sent: the activity finishes and, after a flush, the address appears
        // in the qgEmail profile value.
        reply.findViewById<EditText>(R.id.edit_text)!!.setText("user@example.com")
        reply.findViewById<View>(R.id.send_btn_black)!!.performClick()
        assertTrue(reply.isFinishing)
        Minevel.flush()
        assertTrue(Sdk.await { "user@example.com" in stub.profiles("qgEmail") })

        show(message(12, "type" to "fetchPhone")).contentIntent.send()
        trampoline()
        val phone = Robolectric.buildActivity(QuickReplyActivity::class.java, shadowOf(app()).nextStartedActivity).setup().get()
        phone.findViewById<EditText>(R.id.edit_text)!!.setText("0123-45678") // ten characters, not a number
        phone.findViewById<View>(R.id.send_btn_black)!!.performClick()
        // Refused input keeps the activity open instead of finishing it.
        assertFalse(phone.isFinishing)
    }
}
