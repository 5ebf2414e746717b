package com.minevel.push

import android.app.NotificationManager
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Push rules: duplicates (notificationId + rno), blackout window, expiry and a disabled channel. */
@RunWith(Sdk.Runner::class)
@Config(shadows = [WorkQueueJobScheduler::class])
class PushRulesTest {
    private fun receive(message: String): Int {
        assertTrue(Minevel.handlePushMessage(message))
        WorkQueueJobScheduler.runWork()
        return notifications().allNotifications.size.also { app().getSystemService(NotificationManager::class.java)!!.cancelAll() }
    }

    @Test
    fun duplicateBlackoutExpiryAndChannelRules() {
        val stub = Sdk.start()
        val now = System.currentTimeMillis()
        val hhmm = SimpleDateFormat("HHmm", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }

        assertEquals(1, receive(message(2, "rno" to 5)))
        assertEquals(0, receive(message(2, "rno" to 5)))
        assertEquals(1, receive(message(2, "rno" to 6)))
        val blackout = JSONObject().put("start", hhmm.format(Date(now - 3_600_000))).put("end", hhmm.format(Date(now + 3_600_000)))
        assertEquals(0, receive(message(3, "blackout" to blackout)))
        assertEquals(0, receive(message(4, "expiration_time" to now / 1000 - 60)))
        assertEquals(1, receive(message(5, "expiration_time" to now / 1000 + 600)))
        notifications().setNotificationsEnabled(false)
        assertEquals(0, receive(message(6)))

        val received = stub.awaitEvents("notification_received", 6).map { it.getJSONObject("parameters") }
        assertEquals(listOf(2L, 2L, 3L, 4L, 5L, 6L), received.map { it.getLong("notificationId") }.sorted())
        val byId = received.associateBy { it.getLong("notificationId") }
        assertEquals("true", byId.getValue(3).getString("in_blackout_window"))
        assertEquals("true", byId.getValue(4).getString("expired"))
        val blocked = stub.awaitEvents("aiq_notification_blocked", 2).map { it.getJSONObject("parameters").getLong("notificationId") }
        assertEquals(listOf(3L, 4L), blocked.sorted())
    }
}
