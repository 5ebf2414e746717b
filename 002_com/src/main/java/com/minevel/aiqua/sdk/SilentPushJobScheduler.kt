/*
 * Implements the router's callback. It puts the silent-push events string into a persistable
 * bundle and schedules SilentPushEventJobService with it, to run once any network is available.
 */
package com.minevel.aiqua.sdk

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.minevel.common.MinevelLogger

/**
 * The scheduler to schedule an async job to handle the silent push message.
 */
internal class SilentPushJobScheduler(private val context: Context) : PushMessageRouter_Callback {
    private val backoffMillis = 30000L

    override fun scheduleEvents(events: String?) {
        // A null, empty or literal empty JSON array string is dropped without scheduling. Other
        // strings are not parsed here, so malformed JSON only fails inside the job.
        if (events.isNullOrEmpty() || events == "[]") {
            MinevelLogger.e("There are no events in data, skip it")
        } else {
            try {
                val mJobScheduler =
                    context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
                if (mJobScheduler != null) {
                    val extras = PersistableBundle()
                    extras.putString(SilentPushEventJobService.SILENT_PUSH_EVENT_JSON, events)
                    val serviceName =
                        ComponentName(context, SilentPushEventJobService::class.java)
                    // Every call uses the same job ID, so scheduling again replaces a pending job
                    // and its events instead of queueing a second one.
                    val builder = JobInfo.Builder(SilentPushEventJobService.SILENT_PUSH_JOB_ID, serviceName)
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    builder.setExtras(extras)

                    // Retries after a failed run start at 30 seconds and grow exponentially.
                    builder.setBackoffCriteria(backoffMillis, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    if (mJobScheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
                        MinevelLogger.d("Job scheduled successfully")
                    } else {
                        MinevelLogger.e("Job scheduling failed")
                    }
                } else {
                    MinevelLogger.e("Job scheduling failed (no scheduler)")
                }
            } catch (e: Exception) {
                MinevelLogger.e(e, "Failed to init JobScheduler or schedule the job")
            }
        }
    }
}
