package com.minevel.push

import android.app.NotificationManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import androidx.test.core.app.ApplicationProvider
import com.minevel.sdk.Minevel
import com.minevel.stubs.BackendStub
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowNotificationManager
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Android's job system for the tests: Robolectric's JobScheduler keeps a job but drops the work item
 * enqueued with it; this one keeps both. [runWork] hands each item to its service's onHandleWork on a
 * worker thread, as JobIntentService's processor does; [runJob] starts a scheduled JobService job.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkQueueJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        queue.add(job to work)
        return super.enqueue(job, work)
    }

    companion object {
        val queue = ConcurrentLinkedQueue<Pair<JobInfo, JobWorkItem>>()

        /** Runs the enqueued work, and the work it enqueues, until none is left. */
        fun runWork() {
            while (true) {
                val (job, work) = queue.poll() ?: return
                val service = service<JobIntentService>(job)
                val onHandleWork = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                    .apply { isAccessible = true }
                val worker = Thread { onHandleWork.invoke(service, work.intent) }.apply { start() }
                check(Sdk.await { !worker.isAlive }) { "work did not finish: ${work.intent}" }
            }
        }

        /** Waits for job [id] to be scheduled and starts it as the system would; returns the job service. */
        fun runJob(id: Int): JobService {
            check(Sdk.await { scheduler().getPendingJob(id) != null }) { "job $id not scheduled" }
            val job = scheduler().getPendingJob(id)!!
            return service<JobService>(job).apply {
                onStartJob(JobParameters(null, null, id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null))
            }
        }

        fun scheduler() = app().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

        @Suppress("UNCHECKED_CAST")
        private fun <T> service(job: JobInfo): T =
            Robolectric.buildService(Class.forName(job.service.className) as Class<Service>).create().get() as T
    }
}

fun app(): android.app.Application = ApplicationProvider.getApplicationContext()

fun notifications(): ShadowNotificationManager =
    shadowOf(app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

/** A push message as the back end sends it, with the keys of [extra] added. */
fun message(notificationId: Long, vararg extra: Pair<String, Any>) = JSONObject()
    .put("source", "QG").put("type", "basic").put("notificationId", notificationId)
    .put("title", "T$notificationId").put("message", "M$notificationId").put("channelId", "po")
    .apply { extra.forEach { (k, v) -> put(k, v) } }.toString()

/** Flushes the SDK and waits until event [name] reached the stand-in; its events of that name. */
fun BackendStub.awaitEvents(name: String, count: Int = 1): List<JSONObject> {
    Minevel.flush()
    Sdk.await { events(name).size >= count }
    return events(name)
}

fun BackendStub.events(name: String) = requests("/dback/").flatMap { r ->
    r.json().optJSONArray("events").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }
}.filter { it.optString("eventName") == name }

fun BackendStub.profiles(key: String) = requests("/dback/").mapNotNull { it.json().optJSONObject("profiles")?.opt(key) }
