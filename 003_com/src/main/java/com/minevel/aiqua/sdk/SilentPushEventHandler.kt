/*
 * Schedules one JobScheduler job that carries a silent push's events string to
 * SilentPushEventJobService, skipping empty payloads. The job requires any network and retries
 * with exponential backoff, starting from the interval field. Scheduling errors are logged and not
 * rethrown.
 */
package com.minevel.aiqua.sdk

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.minevel.common.MinevelLogger.Loggers

class SilentPushEventHandler(private val context: Context) : SilentPushHandler {

    /**
     * The initial backoff is 30 000 ms, and the exponential policy doubles it on each retry.
     */
    private val backoffInterval: Long = 30 * 1000

    override fun handleSilentPush(events: String?) {
        // Both a null or empty string and an empty JSON array "[]" count as no events.
        if (events.isNullOrEmpty() || events == "[]") {
            // no events
            Loggers.e("There are no events in data, skip it")
            return
        }

        try {
            val jobScheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val bundle = PersistableBundle().apply {
                putString("events", events)
            }
            val componentName = ComponentName(context, SilentPushEventJobService::class.java)
            val jobInfoBuilder =
                JobInfo.Builder(Constants.SILENT_PUSH_JOB_ID, componentName).apply {
                    setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    setExtras(bundle)
                    setBackoffCriteria(backoffInterval, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                }
            val resultCode = jobScheduler.schedule(jobInfoBuilder.build())
            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                Loggers.d("Job scheduled successfully")
            } else {
                Loggers.e("Job scheduling failed")
            }
        } catch (e: Exception) {
            Loggers.e(e, "Failed to init JobScheduler or schedule the job")
        }
    }
}
