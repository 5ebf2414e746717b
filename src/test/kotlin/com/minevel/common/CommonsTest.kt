/*
 * Robolectric tests of shared utilities, each using the test application as context. They cover
 * AES encryption and decryption with the install key, expiry in CacheStorage, foreground and
 * background tracking by ApplicationStateDetector, and delayed runs on the main thread through
 * MinevelUtil.
 */
package com.minevel.common

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.minevel.common.security.SecurityUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommonsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aesRoundTripNeedsTheSameKey() {
        val key = SecurityUtil.getDefaultAESKey(app)
        // A random IV is used on each call, and the result is "ciphertext:iv" in base64, so it
        // never equals the input.
        val sealed = SecurityUtil.encryptAES("{\"eventName\":\"x\"}", key)!!
        assertNotEquals("{\"eventName\":\"x\"}", sealed)
        assertEquals("{\"eventName\":\"x\"}", SecurityUtil.decryptAES(sealed, key))
        assertNull(SecurityUtil.decryptAES(sealed, ByteArray(32)))
    }

    @Test
    fun cacheEntryExpiresAfterItsMaxAge() {
        val cache = CacheStorage(app)
        // The third argument is the entry's maximum age, and 300 keeps it readable right away.
        cache.putString("user", "data", 300)
        assertEquals("data", cache.getString("user"))
        // Rewriting the same key with a maximum age of 0 makes it expire at once, so the read
        // gives null.
        cache.putString("user", "data", 0)
        assertNull(cache.getString("user"))
    }

    @Test
    fun stateFollowsStartedActivities() {
        // Starting the detector in BACKGROUND makes the first started activity a change that it
        // reports.
        ApplicationStateDetector.initialize(app, ApplicationStateDetector.State.BACKGROUND)
        val seen = mutableListOf<ApplicationStateDetector.State>()
        val listener = object : ApplicationStateDetector.Listener {
            override fun onStateChanged(oldState: ApplicationStateDetector.State, newState: ApplicationStateDetector.State) {
                seen.add(newState)
            }
        }
        ApplicationStateDetector.getInstance().addListener(listener)
        // setup takes the activity through create, start and resume, which moves the state to
        // FOREGROUND.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(ApplicationStateDetector.State.FOREGROUND, ApplicationStateDetector.getInstance().state)
        // Pausing and stopping the only activity leaves none started, so the state returns to
        // BACKGROUND.
        controller.pause().stop()
        assertEquals(ApplicationStateDetector.State.BACKGROUND, ApplicationStateDetector.getInstance().state)
        // The listener must see exactly the two transitions, in order.
        assertEquals(listOf(ApplicationStateDetector.State.FOREGROUND, ApplicationStateDetector.State.BACKGROUND), seen)
        // Removing the listener keeps it from outliving this test in the singleton.
        ApplicationStateDetector.getInstance().removeListener(listener)
    }

    @Test
    fun delayedMainThreadRunnableRunsOnlyWhenDue() {
        val ran = mutableListOf<Thread>()
        // The delay is 1000 ms, so idling the looper before the clock moves must not run the
        // runnable.
        MinevelUtil.runOnMainThread(1000L, Runnable { ran.add(Thread.currentThread()) })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ran.size)
        // Advancing the clock by one second makes the runnable due, and it then runs on the main
        // looper's thread.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Looper.getMainLooper().thread), ran)
    }
}
