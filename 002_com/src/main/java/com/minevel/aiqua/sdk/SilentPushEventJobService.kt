/*
 * Runs the scheduled silent-push job. It reads a JSON array of events from the job extras and
 * notes whether any event asks for an in-app or a geofence update. It then launches a background
 * coroutine that waits a random few seconds and asks the SDK coordinator to fetch from the user
 * server with those two flags. The coroutine finishes the job when it is done. The job is finished
 * at once on a missing payload, on a parse error or when the retry limit is reached.
 */
package com.minevel.aiqua.sdk

import android.app.job.JobParameters
import android.app.job.JobService
import com.minevel.aiqua.geofence.GeofenceCapability
import com.minevel.aiqua.sdk.location.LocationProvider
import com.minevel.common.MinevelLogger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

class SilentPushEventJobService : JobService() {
    private var retryCount = 0
    private val maxRetries = 3

    private fun processJob(params: JobParameters?) {
    MinevelLogger.d("Silent push event handler: Job starts")

    val extras = params?.extras
    val eventsJson = extras?.getString(SILENT_PUSH_EVENT_JSON)
    if (extras == null || eventsJson == null) {
        MinevelLogger.d("Invalid silent push payload, finish the job")
        jobFinished(params, false)
        return
    }

    MinevelLogger.d("Events from the silent push: $eventsJson")
    try {
        val events = JSONArray(eventsJson)
        val collectedEvents = mutableMapOf<String, Int>()
        // Duplicate events collapse into one map entry, and unknown event names are ignored. An
        // event object without a name makes getString throw, which ends the job in the
        // JSONException branch.
        for (i in 0..<events.length()) {
            val event = events.getJSONObject(i)
            val eventName = event.getString(SILENT_PUSH_EVENT_NAME)
            if (eventName == geofenceEventType) {
                collectedEvents["geofencing"] = 1
            } else if (eventName == inAppEventType) {
                collectedEvents["inapp"] = 1
            }
        }

        val sdkService = SdkCoordinator.getInstance(applicationContext)
        val locationProvider = LocationProvider(this)
        val geofenceCapability = GeofenceCapability(this, locationProvider)
        val supportGeofence = geofenceCapability.refreshCapability()

        val shouldFetchInApp = collectedEvents["inapp"] == 1
        // Geofences are fetched only when an event asks for them and the device reports geofence
        // support. For example, an array holding only update_geofences on a device without support
        // gives false for both flags.
        val shouldFetchGeofencing = collectedEvents["geofencing"] == 1 && supportGeofence

        // The job is left running while the delayed fetch happens in the background, and is
        // finished once the fetch returns.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                delayFetch()
                sdkService?.fetchUserServer(shouldFetchInApp, shouldFetchGeofencing, null)
            } finally {
                jobFinished(params, false)
            }
        }
    } catch (e: JSONException) {
        MinevelLogger.e(e, "Failed to get events from json")
        jobFinished(params, false)
    } catch (e: Exception) {
        MinevelLogger.e(e, "An Exception occurred when running the job")
        jobFinished(params, false)
    }
}

    // Waits a random time between 5 and 10 seconds before fetching.
    private suspend fun delayFetch() {
    val delayMillis = Random.nextLong(0L, 5001L) + 5000L
    MinevelLogger.d("Delay fetching for ${delayMillis}ms")
    delay(delayMillis)
}

    override fun onStartJob(params: JobParameters?): Boolean {
        // retryCount belongs to this service instance and grows on every start. Starts one to
        // three process the payload; the fourth start on the same instance finishes without
        // processing.
        if (retryCount >= maxRetries) {
            MinevelLogger.e("Max retries reached, finish the job")
            jobFinished(params, false)
        } else {
            retryCount++
            processJob(params)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        MinevelLogger.d("Job stopped")
        // Returning true asks the scheduler to run the job again when it is stopped before
        // finishing.
        return true
    }

    private val geofenceEventType = "update_geofences"
    private val inAppEventType = "update_inapps"

    companion object {
        const val SILENT_PUSH_JOB_ID = 73635610
        const val SILENT_PUSH_EVENT_JSON = "events"
        const val SILENT_PUSH_EVENT_NAME = "event"
    }
}
