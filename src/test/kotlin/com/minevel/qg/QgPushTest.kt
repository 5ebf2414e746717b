package com.minevel.qg

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.minevel.push.WorkQueueJobScheduler
import com.minevel.push.app
import com.minevel.push.message
import com.minevel.push.notifications
import com.minevel.push.profiles
import com.minevel.testing.Sdk
import com.syleza.sdk.QG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Push recognised, handled (message and raw payload), stored and the token state logged, through QG. */
@RunWith(Sdk.Runner::class)
@Config(shadows = [WorkQueueJobScheduler::class])
class QgPushTest {
    @Test
    fun pushesAreHandledStoredAndTokenStateLogged() {
        val stub = Sdk.start()
        val qg = QG.getInstance(app())
        val remoteMessage = RemoteMessage(Bundle().apply { putString("from", "1234567890"); putString("message", message(1)) })
        assertTrue(QG.isQGMessage(message(2)))
        assertFalse(QG.isQGMessage("{\"source\":\"other\"}"))
        assertTrue(qg.isMinevelPush(remoteMessage))

        qg.enablePushNotificationStorage()
        qg.setMaxNumStoredNotifications(2)
        fun shown(): String? {
            Sdk.await { WorkQueueJobScheduler.queue.isNotEmpty() }
            WorkQueueJobScheduler.runWork()
            return notifications().allNotifications.single().extras.getString("android.title")
        }
        assertTrue(qg.handleRemoteMessage(remoteMessage))
        assertEquals("T1", shown())
        qg.handleRemoteMessagePayload(message(2))
        assertEquals("T2", shown())
        fun ids() = qg.getStoredNotifications().let { a -> (0 until a.length()).map { i -> a.getJSONObject(i).getLong("notificationId") } }
        assertEquals(listOf(1L, 2L), ids())
        qg.deleteNotificationAtIndex(0)
        assertEquals(listOf(2L), ids())
        qg.deleteStoredNotifications()
        assertEquals("[]", qg.getStoredNotificationString())

        notifications().setNotificationsEnabled(false)
        QG.logFcmId(app())
        assertTrue(Sdk.await(30_000) { false in stub.profiles("aiq_push_enabled") })
    }
}
