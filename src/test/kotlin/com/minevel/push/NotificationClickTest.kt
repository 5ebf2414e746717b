/*
 * Posts notification 8 with a deep link and a qgPayload coupon, fires its content intent and
 * creates the trampoline activity that intent starts. The test then checks the VIEW intent the
 * trampoline opens, that the notification is cancelled, that the listener set before the push got
 * its id and payload, and that one notification_clicked event was sent.
 */
package com.minevel.push

import android.content.Intent
import com.minevel.aiqua.sdk.NotificationInterceptionActivity
import com.minevel.sdk.Minevel
import com.minevel.sdk.push.notification.Notification
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A click goes through the trampoline activity to the deep link, the listener and the events. */
@RunWith(Sdk.Runner::class)
@Config(shadows = [WorkQueueJobScheduler::class])
class NotificationClickTest {
    @Test
    fun clickOpensDeepLinkAndCallsListener() {
        val stub = Sdk.start()
        val clicked = mutableListOf<Notification>()
        Minevel.setNotificationListener { clicked.add(it) }
        // Here the push arrives as a map whose message key holds the payload string.
        assertTrue(Minevel.handlePushMessage(mapOf("message" to message(8, "deepLink" to "app://offer/8", "qgPayload" to JSONObject().put("coupon", "C8")))))
        WorkQueueJobScheduler.runWork()

        notifications().allNotifications.single().contentIntent.send()
        val trampoline = shadowOf(app()).nextStartedActivity
        // The content intent targets the trampoline with the notification_clicked action, not the
        // deep link itself.
        assertEquals("notification_clicked", trampoline.action)
        Robolectric.buildActivity(NotificationInterceptionActivity::class.java, trampoline).create()
        WorkQueueJobScheduler.runWork()

        val opened = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("app://offer/8", opened.dataString)
        // Payload pairs travel as string extras of the opened intent.
        assertEquals("C8", opened.getStringExtra("coupon"))
        assertTrue(notifications().allNotifications.isEmpty())
        assertEquals(8L, clicked.single().notificationId)
        assertEquals(mapOf("coupon" to "C8"), clicked.single().keyValuePairs)
        assertEquals(8L, stub.awaitEvents("notification_clicked").single().getJSONObject("parameters").getLong("notificationId"))
    }
}
