/*
 * Runs a JobScheduler job that reads a JSON array of silent-push events from the job extras and
 * turns the "update_geofences" and "update_inapps" events into two fetch flags. It refreshes the
 * geofence capability, then waits a random 5 to 10 seconds on an IO coroutine and asks SyleZa to
 * fetch in-apps and/or geofences. onStartJob always returns true, so the job counts as running
 * until jobFinished is called, which happens when the retry cap is hit, the payload is missing,
 * parsing or setup throws, or the coroutine's fetch call returns.
 */
package com.minevel.aiqua.sdk

import android.app.job.JobParameters
import android.app.job.JobService
import com.minevel.aiqua.geofence.GeofenceCapability
import com.minevel.aiqua.sdk.location.LocationHelper
import com.minevel.common.MinevelLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.random.Random

/**
 * The handler to handle silent push events
 */
class SilentPushEventJobService : JobService() {

    /**
     * The counter belongs to this service instance, so the cap counts onStartJob calls on this
     * object only; with 3 as the cap, the fourth start finishes without processing.
     */
    private var retryCount = 0 // Track the number of retries
    private val maxRetries = 3 // Maximum number of retry attempts

    private val geofenceEventName = "update_geofences"
    private val inAppEventName = "update_inapps"

    /**
     * Method override
     * Called by JobScheduler when the Job scheduled starts
     *
     * @param params - Contains JSON array of events passed as params
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        if (retryCount >= maxRetries) {
            MinevelLogger.Loggers.e("Max retries reached, finish the job")
            // Passing false ends the job without asking JobScheduler to run it again.
            jobFinished(params, false)
        } else {
            retryCount++
            processSilentPush(params)
        }
        // True means work goes on asynchronously, so the job holds until jobFinished is called or
        // the system stops it.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        MinevelLogger.Loggers.d("Job stopped")
        // True asks JobScheduler to reschedule a job stopped before jobFinished, using the backoff
        // criteria it was scheduled with.
        return true
    }

    private fun processSilentPush(params: JobParameters?) {
        MinevelLogger.Loggers.d("Silent push event handler: Job starts")
        val extras = params?.extras
        val payload = extras?.getString("events")
        if (extras == null || payload == null) {
            MinevelLogger.Loggers.d("Invalid silent push payload, finish the job")
            jobFinished(params, false)
        } else {
            MinevelLogger.Loggers.d("Events from the silent push: ${payload}")
            try {
                val jsonArray = JSONArray(payload)
                // Values of 1 act as flags, so duplicate events overwrite the same key and unknown
                // event names are ignored. An element without "event" makes getString throw, which
                // ends the whole job.
                val events = HashMap<String, Int>()
                for (idx in 0 until jsonArray.length()) {
                    val jsonObject: JSONObject = jsonArray.getJSONObject(idx)
                    val event = jsonObject.getString("event")
                    if (event == geofenceEventName) {
                        events["geofencing"] = 1
                    } else if (event == inAppEventName) {
                        events["inapp"] = 1
                    }
                }

                // Get SyleZa
                val syleZa = SyleZa.getInstance(applicationContext)

                // Update Geofence capability
                val locationHelper = LocationHelper(this)
                val geofenceEnabledCheck = GeofenceCapability(this, locationHelper)
                val geofenceEnabled = geofenceEnabledCheck.updateCapability()

                // In-app fetching depends only on its event, while geofence fetching also needs
                // the capability check to pass.
                val fetchInApp = events["inapp"] == 1
                val fetchGeofence = events["geofencing"] == 1 && geofenceEnabled

                val jobScope = CoroutineScope(Dispatchers.IO)
                jobScope.launch {
                    awaitRandomDelay()
                    // If there is no SyleZa instance, the fetch is skipped.
                    syleZa?.fetchInAppAndGeofences(fetchInApp, fetchGeofence, null)
                    jobFinished(params, false)
                }
            } catch (ex: JSONException) {
                MinevelLogger.Loggers.e(ex, "Failed to get events from json")
                jobFinished(params, false)
            } catch (ex: java.lang.Exception) {
                MinevelLogger.Loggers.e(ex, "An Exception occurred when running the job")
                jobFinished(params, false)
            }
        }
    }

    private suspend fun awaitRandomDelay() {
        // nextLong(0, 5001) gives 0 to 5000 inclusive, so a draw of 2300 yields a 7300 ms wait.
        val delayDuration = Random.nextLong(0, 5001) + 5000
        MinevelLogger.Loggers.d("Delay fetching for ${delayDuration}ms")
        delay(delayDuration) // Wait for a random time between 5 and 10 seconds
    }

    companion object
}
