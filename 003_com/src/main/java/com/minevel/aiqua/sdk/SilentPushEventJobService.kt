/*
 * Runs the job scheduled for silent pushes. It reads the events JSON array from the job extras and
 * decides whether in-app messages and geofences need refreshing. After a randomized delay, an IO
 * coroutine asks the Coordinator to fetch user data. onStartJob returns true, so the job stays
 * active until jobFinished runs, either on an error path or at the end of the coroutine. A
 * per-instance counter stops work after three starts.
 */
package com.minevel.aiqua.sdk

import android.app.job.JobParameters
import android.app.job.JobService
import com.minevel.aiqua.geofence.GeofenceCapability
import com.minevel.aiqua.sdk.location.LocationManagerImpl
import com.minevel.common.MinevelLogger.Loggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import kotlin.random.Random

class SilentPushEventJobService : JobService() {

    companion object {
        private const val KEY_INAPP = "inapp"
        private const val KEY_GEOFENCING = "geofencing"
    }

    /**
     * This counter lives only on this service instance and is not stored in the job, so a newly
     * created instance starts again from zero.
     */
    private var retryCount = 0
    private val maxRetries = 3

    // Event names in the silent push payload
    private val eventUpdateGeofences = "update_geofences"
    private val eventUpdateInApp = "update_inapps"

    override fun onStartJob(params: JobParameters?): Boolean {
        // With maxRetries at 3, starts one to three run the job on this instance, and a fourth
        // start finishes it without rescheduling.
        if (retryCount >= maxRetries) {
            Loggers.e("Max retries reached, finish the job")
            jobFinished(params, false)
        } else {
            retryCount++
            startJob(params)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Loggers.d("Job stopped")
        // Returning true asks the system to reschedule the stopped job under its backoff criteria.
        return true
    }

    private fun startJob(params: JobParameters?) {
        Loggers.d("Silent push event handler: Job starts")

        val events = params?.extras?.getString("events")
        // A missing extras bundle or events key ends the job without rescheduling.
        if (params?.extras == null || events == null) {
            Loggers.d("Invalid silent push payload, finish the job")
            jobFinished(params, false)
            return
        }
        Loggers.d("Events from the silent push: $events")

        try {
            val eventsJsonArray = org.json.JSONArray(events)
            val eventMap = mutableMapOf<String, Int>()

            for (i in 0 until eventsJsonArray.length()) {
                val eventJson: JSONObject = eventsJsonArray.getJSONObject(i)
                // getString throws if an element has no event field, which jumps to the JSON catch
                // and drops the whole batch.
                val eventName = eventJson.getString("event")
                when (eventName) {
                    eventUpdateGeofences -> {
                        eventMap[KEY_GEOFENCING] = 1
                    }

                    eventUpdateInApp -> {
                        eventMap[KEY_INAPP] = 1
                    }

                    else -> {
                        // do nothing
                    }
                }
            }
            val coordinator = Coordinator.getInstance(applicationContext)
            val geofenceCapability =
                GeofenceCapability(this, LocationManagerImpl(this)).capability
            val fetchInApp = eventMap[KEY_INAPP]?.equals(1) == true
            // Geofences are fetched only when the payload requested them and the capability check
            // returned true.
            val fetchGeofence = eventMap[KEY_GEOFENCING]?.equals(1) == true && geofenceCapability
            CoroutineScope(Dispatchers.IO).launch {
                delayWithJitter()
                // If the Coordinator is null the fetch is skipped, but the job is still finished.
                coordinator?.fetchAndUpdateUserData(fetchInApp, fetchGeofence, null)
                jobFinished(params, false)
            }

        } catch (e: JSONException) {
            Loggers.e(e,"Failed to get events from json")
            jobFinished(params, false)
        } catch (e: Exception) {
            Loggers.e(e,"An Exception occurred when running the job")
            jobFinished(params, false)
        }
    }

    private suspend fun delayWithJitter() {
        val baseDelayMillis = 5 * 1000L
        val maxJitterMillis = 5 * 1000L
        // nextLong excludes its bound, so adding 1 gives a jitter of 0 to 5000 ms inclusive and a
        // total delay of 5 to 10 seconds.
        val jitterTimeMillis = Random.nextLong(maxJitterMillis + 1)
        val totalDelayMillis = baseDelayMillis + jitterTimeMillis
        Loggers.d("Delay fetching for ${totalDelayMillis}ms")
        delay(totalDelayMillis)
    }

}
