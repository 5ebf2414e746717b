/*
 * Checks two background paths that fetch user data again. With the push booster enabled in remote
 * config, its job fetches with pushNotifications=1. Queued work then posts the served message as a
 * notification and logs aiq_pb_received, while a served campaign without a message posts nothing.
 * A silent push listing update_inapps is accepted by handlePushMessage, and its job fetches with
 * inapp=1 after a delay. The stub is built directly so its extra config is in place before
 * initialize.
 */
package com.minevel.push

import com.minevel.sdk.Minevel
import com.minevel.stubs.BackendStub
import com.minevel.testing.Sdk
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Push background jobs: the push booster job shows the campaigns of the user data; a silent push refreshes it. */
@RunWith(Sdk.Runner::class)
@Config(shadows = [WorkQueueJobScheduler::class])
class BackgroundPushTest {
    @Test
    fun pushBoosterAndSilentPushRefreshUserData() {
        val stub = BackendStub().apply { extraConfig = JSONObject().put("enablePushBooster", true).put("pbFetchInterval", 15).put("pbMaxCampaigns", 2) }
        Minevel.initialize(app(), mapOf(Sdk.ENDPOINT to stub.remoteConfigEndpoint, Minevel.CONFIG_APP_ID to Sdk.APP_ID))
        // Lets start-up requests finish, so the fetch count below is a stable base.
        Sdk.awaitSettled()
        stub.userData = JSONObject().put("push_notifications",
            JSONObject().put("campaigns", JSONArray().put(JSONObject().put("message", JSONObject(message(7)))).put(JSONObject()))) // the second has no message

        val fetches = stub.requests("/user").size
        // Runs the booster's job through the shadow scheduler instead of waiting for its interval.
        WorkQueueJobScheduler.runJob(73635609)
        assertTrue(Sdk.await { stub.requests("/user").size > fetches })
        assertTrue(stub.requests("/user").last().query!!.contains("pushNotifications=1"))
        // The fetch queues work that builds the notification, and that work runs only when runWork
        // is called.
        Sdk.await { WorkQueueJobScheduler.queue.isNotEmpty() }
        WorkQueueJobScheduler.runWork()
        // Exactly one notification, since the campaign without a message yields none.
        assertEquals("T7", notifications().allNotifications.single().extras.getString("android.title"))
        assertEquals(7L, stub.awaitEvents("aiq_pb_received").single().getJSONObject("parameters").getLong("notificationId"))

        assertTrue(Minevel.handlePushMessage("""{"source":"minevel","type":"silent","events":"[{\"event\":\"update_inapps\"}]"}"""))
        val silentJob = WorkQueueJobScheduler.runJob(73635610)
        assertTrue(Sdk.await(12_000) { stub.requests("/user").size > fetches + 1 }) // after its 5-10 s delay
        assertTrue(stub.requests("/user").last().query!!.contains("inapp=1"))
        // The silent job reports itself finished to its shadow after the fetch.
        assertTrue(Sdk.await { shadowOf(silentJob).isJobFinished })
    }
}
