/*
 * Builds an FCM RemoteMessage carrying push 1, checks that the SDK claims it, and delivers it by
 * calling FcmPushReceiver.onMessageReceived on a Robolectric-created service. After the queued
 * work runs, the posted notification's title, text, channel and click intent are checked, along
 * with the received and displayed events.
 */
package com.minevel.push

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.minevel.aiqua.sdk.NotificationInterceptionActivity
import com.minevel.sdk.Minevel
import com.minevel.sdk.push.fcm.FcmPushReceiver
import com.minevel.testing.Sdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A push from FCM reaches the app's receiver and is posted as a notification. */
@RunWith(Sdk.Runner::class)
@Config(shadows = [WorkQueueJobScheduler::class])
class PushReceiveTest {
    @Test
    fun fcmMessageIsPostedAndReported() {
        val stub = Sdk.start()
        val remoteMessage = RemoteMessage(Bundle().apply {
            putString("from", "1234567890")
            putString("message", message(1, "deepLink" to "app://offer"))
        })
        assertTrue(Minevel.isMinevelPush(remoteMessage))

        Robolectric.buildService(FcmPushReceiver::class.java).create().get().onMessageReceived(remoteMessage)
        // Delivery queues work for the job shadow; the test waits until something is queued so
        // that runWork() has it to run.
        Sdk.await { WorkQueueJobScheduler.queue.isNotEmpty() }
        WorkQueueJobScheduler.runWork()

        val posted = notifications().allNotifications.single()
        assertEquals("T1", posted.extras.getString("android.title"))
        assertEquals("M1", posted.extras.getString("android.text"))
        assertEquals("po", posted.channelId)
        // savedIntent is the Intent inside the PendingIntent: a click goes to the trampoline
        // activity with the deep link as an extra.
        val click = shadowOf(posted.contentIntent).savedIntent
        assertEquals(NotificationInterceptionActivity::class.java.name, click.component?.className)
        assertEquals("app://offer", click.getStringExtra("deepLink"))
        // Receiving and displaying are reported as separate events, each exactly once for
        // notification 1.
        assertEquals(1L, stub.awaitEvents("notification_received").single().getJSONObject("parameters").getLong("notificationId"))
        assertEquals(1L, stub.awaitEvents("notification_displayed").single().getJSONObject("parameters").getLong("notificationId"))
    }
}
