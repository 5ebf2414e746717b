package com.minevel.push

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.minevel.common.push.PushHandler
import com.minevel.internal.push.PushServiceManager
import com.minevel.sdk.Minevel
import com.minevel.sdk.push.fcm.FcmPushReceiver
import com.minevel.testing.Sdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * J10: the token comes from the app's own FirebaseApp. Firebase's servers can't be reached here, so
 * the fetch fails inside firebase-messaging: no gcmId is logged and the SDK goes on to report the
 * notification state; a token that onNewToken brings before any was logged is not stored.
 */
@RunWith(Sdk.Runner::class)
class PushTokenTest {
    @Test
    fun tokenFetchFailsWithoutGcmId() {
        FirebaseApp.initializeApp(app(), FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
            .setProjectId("test-project").setApiKey("AIzaSyTestKeyTestKeyTestKeyTestKey12345").setGcmSenderId("1234567890").build())
        val stub = Sdk.start()
        notifications().setNotificationsEnabled(false)

        Minevel.handlePushTokenUpdated()
        assertTrue(Sdk.await(30_000) { false in stub.profiles("aiq_push_enabled") })

        Robolectric.buildService(FcmPushReceiver::class.java).create().get().onNewToken("token-1")
        shadowOf(Looper.getMainLooper()).idle()
        val broadcast = shadowOf(app()).broadcastIntents.last()
        assertEquals("com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED", broadcast.action)
        assertEquals("token-1", broadcast.getStringExtra("token"))
        assertNull(PushServiceManager.getDeviceToken(PushHandler.PushService.Firebase))
        Minevel.flush()
        Sdk.await(1_000) { false }
        assertTrue(stub.profiles("gcmId").isEmpty())
    }
}
