package com.minevel.push

import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import com.syleza.sdk.QG
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Received pushes are stored and read back or deleted through Minevel.aiqua (and QG). */
@RunWith(Sdk.Runner::class)
@Config(shadows = [WorkQueueJobScheduler::class])
class StoredNotificationsTest {
    private fun ids(stored: JSONArray) = (0 until stored.length()).map { stored.getJSONObject(it).getLong("notificationId") }

    @Test
    fun storedNotificationsAreCappedReadAndDeleted() {
        Sdk.start()
        val aiqua = Minevel.aiqua
        aiqua.enablePushNotificationStorage()
        aiqua.setMaxNumStoredNotifications(2)
        for (id in 11L..13L) {
            assertTrue(Minevel.handlePushMessage(mapOf("message" to message(id))))
            WorkQueueJobScheduler.runWork()
        }

        assertEquals(listOf(12L, 13L), ids(aiqua.getStoredNotifications()))
        assertEquals(aiqua.getStoredNotificationString(), QG.getInstance(app()).getStoredNotificationString())
        aiqua.deleteStoredNotificationAtIndex(0)
        assertEquals(listOf(13L), ids(aiqua.getStoredNotifications()))
        aiqua.deleteStoredNotifications()
        assertEquals(0, aiqua.getStoredNotifications().length())
    }
}
