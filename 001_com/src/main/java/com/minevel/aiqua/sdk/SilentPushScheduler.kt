package com.minevel.aiqua.sdk

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.minevel.common.MinevelLogger

/**
 * This class handles schedule silent push events to a job and run it when network available
 * @param context - The application context
 */
class SilentPushScheduler(private val context: Context) : SilentPushHandler {

    private val backoffMillis = 30_000L

    /**
     * Schedule a push event job
     *
     * @param events json - containing the list of JSONObjects, sent as data through silent push
     */
    override fun schedule(events: String?) {
        // Only the exact literal "[]" counts as empty. Whitespace, or an array holding only
        // unknown events, still schedules a job.
        if (events.isNullOrEmpty() || events == "[]") {
            MinevelLogger.Loggers.e("There are no events in data, skip it")
        } else {
            try {
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val extras = PersistableBundle()
                extras.putString("events", events)
                val jobComponent = ComponentName(context, SilentPushEventJobService::class.java)
                // With a fixed ID, a new silent push replaces any pending one, so only the latest
                // events payload runs.
                val builder = JobInfo.Builder(SILENT_PUSH_JOB_ID, jobComponent)
                // The job waits until some network is connected.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                builder.setExtras(extras)
                // Retries wait 30 s, then 60 s, then 120 s, doubling each time.
                builder.setBackoffCriteria(backoffMillis, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                val isScheduled = jobScheduler.schedule(builder.build())
                if (isScheduled == JobScheduler.RESULT_SUCCESS) {
                    MinevelLogger.Loggers.d("Job scheduled successfully")
                } else {
                    MinevelLogger.Loggers.e("Job scheduling failed")
                }
            } catch (ex: Exception) {
                // A failure here is only logged, and the silent push is dropped.
                MinevelLogger.Loggers.e(ex, "Failed to init JobScheduler or schedule the job")
            }
        }
    }

    companion object {
        /**
         * JobScheduler IDs are shared across the whole app, so this must differ from every other
         * job ID the app uses.
         */
        private const val SILENT_PUSH_JOB_ID = 73635610
    }
}
