package com.minevel.push

import android.content.Context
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
 * The token comes from the app's own FirebaseApp. Firebase's servers can't be reached here, so
 * the fetch fails inside firebase-messaging: no gcmId is logged and the SDK goes on to report the
 * notification state; a token that onNewToken brings before any was logged is not stored. A token
 * that Firebase holds in its own store is logged, and a changed one reaches the profile without
 * blocking the main thread.
 */
@RunWith(Sdk.Runner::class)
class PushTokenTest {
    /** What Firebase does with a token it got: keeps it in its store (then getToken answers from there). */
    private fun firebaseStores(token: String) {
        val store = Class.forName("com.google.firebase.messaging.Store").getConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(app())
        val version = app().packageManager.getPackageInfo(app().packageName, 0).versionCode.toString()
        store.javaClass.getMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, "", "1234567890", token, version)
    }

    @Test
    fun tokenFetchFailsWithoutGcmIdThenStoredAndChangedTokensAreLogged() {
        FirebaseApp.initializeApp(app(), FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
            .setProjectId("test-project").setApiKey("AIzaSyTestKeyTestKeyTestKeyTestKey12345").setGcmSenderId("1234567890").build())
        val stub = Sdk.start()
        notifications().setNotificationsEnabled(false)

        Minevel.handlePushTokenUpdated()
        assertTrue(Sdk.await(30_000) { false in stub.profiles("aiq_push_enabled") })

        val receiver = Robolectric.buildService(FcmPushReceiver::class.java).create().get()
        receiver.onNewToken("token-1")
        shadowOf(Looper.getMainLooper()).idle()
        val broadcast = shadowOf(app()).broadcastIntents.last()
        assertEquals("com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED", broadcast.action)
        assertEquals("token-1", broadcast.getStringExtra("token"))
        assertNull(PushServiceManager.getDeviceToken(PushHandler.PushService.Firebase))
        Minevel.flush()
        Sdk.await(1_000) { false }
        assertTrue(stub.profiles("gcmId").isEmpty())

        firebaseStores("token-1")
        Minevel.handlePushTokenUpdated()
        Minevel.flush()
        assertTrue(Sdk.await { "token-1" in stub.profiles("gcmId") })

        // A changed token: the broadcast is handled on the main thread, which must come back at once.
        firebaseStores("token-2")
        receiver.onNewToken("token-2")
        val main = Thread.currentThread()
        val watchdog = Thread { try { Thread.sleep(5_000); main.interrupt() } catch (_: InterruptedException) {} }.apply { start() }
        val started = System.currentTimeMillis()
        runCatching { shadowOf(Looper.getMainLooper()).idle() }
        watchdog.interrupt()
        Thread.interrupted()
        assertTrue("main thread blocked", System.currentTimeMillis() - started < 5_000)
        Minevel.flush()
        assertTrue(Sdk.await { "token-2" in stub.profiles("gcmId") })
    }
}
