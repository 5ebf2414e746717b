/*
 * Checks that the data tracking settings start from the remote config's dataCollector flags, and
 * that assigning new ones stores them and sends the device details again. The stub starts with
 * immediate uploads. Running the queued work produces the first upload whose user_details carry
 * deviceInfo. The test then counts the uploads so far and sets a new config. That queues a
 * get_user_details job, and running it yields a further deviceInfo upload after the counted ones.
 */
package com.minevel.events

import com.minevel.push.WorkQueueJobScheduler
import com.minevel.sdk.Minevel
import com.minevel.sdk.data.DataTrackingConfig
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** dataTrackingConfig is stored and setting it sends the device details again. */
@RunWith(Sdk.Runner::class)
@Config(shadows = [WorkQueueJobScheduler::class])
class DataTrackingConfigTest {
    @Test
    fun setConfigIsStoredAndDeviceDetailsAreResent() {
        val stub = Sdk.start(extraConfig = JSONObject().put("dataCollector", JSONObject()
            .put("batchInterval", 0).put("appendAdvertisingId", true).put("trackInstallReferrer", true)))
        // Location starts off and the other two start on, with appendAdvertisingId and
        // trackInstallReferrer set to true in the remote config.
        Minevel.dataTrackingConfig.let { assertEquals(listOf(false, true, true), listOf(it.collectLocation, it.collectAaid, it.autoTrackUriOpened)) }
        // True when any data upload after the first [from] requests has deviceInfo in
        // user_details; skipping the earlier ones keeps the start-up upload from satisfying the
        // second check.
        val deviceDetails = { from: Int -> stub.requests("/dback/").drop(from).any { it.json().getJSONObject("user_details").has("deviceInfo") } }
        WorkQueueJobScheduler.runWork()
        assertTrue(Sdk.await { deviceDetails(0) }) // sent once at the start
        // The pause lets pending uploads land before counting, so [before] marks where uploads
        // caused by the new config begin.
        Thread.sleep(500)
        val before = stub.requests("/dback/").size

        Minevel.dataTrackingConfig = DataTrackingConfig(collectLocation = true, collectAaid = false, autoTrackUriOpened = false)
        Minevel.dataTrackingConfig.let { assertEquals(listOf(true, false, false), listOf(it.collectLocation, it.collectAaid, it.autoTrackUriOpened)) }
        // Setting the config only queues the job; nothing is sent until runWork below.
        assertTrue(WorkQueueJobScheduler.queue.any { it.second.intent.action == "get_user_details" })
        WorkQueueJobScheduler.runWork()
        assertTrue(Sdk.await { deviceDetails(before) })
    }
}
