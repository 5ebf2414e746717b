/*
 * Collects analytics events, profile values and user details, and uploads them to the server in
 * batches. Events are stored in an EventStringDatabase, while profile and user details are JSON
 * objects kept in memory, persisted to SdkPreferences and guarded by lock. flush queues sendData
 * on a single-thread executor; sendData builds one payload of everything still pending and hands
 * it to DataSender. On success, applySentResponse deletes the sent events and drops values that
 * are unchanged since they were sent. The batch interval sets the timing: 0 sends after each
 * change, a positive value sends every that many seconds, and 100 stored events force a send.
 */
package com.minevel.aiqua.sdk.datacollection

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.db.event_string.EventStringDatabase
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.rest.RestApi
import com.minevel.internal.MinevelCore
import com.minevel.internal.data.EventDataStore
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * initialDelay is in seconds, because it is passed with TimeUnit.SECONDS as the delay before the
 * first scheduled send.
 */
class DataCollector(context: Context, restClient: RestApi, private val initialDelay: Long, private val dbAdapter: EventStringDatabase) {
    private val appContext = context
    private val uploader = DataSender(context, restClient)
    /**
     * Guards profile and userDetails; it is internal so InstallReferrerListener can hold it across
     * its read, copy and merge.
     */
    internal val lock = ReentrantLock()
    private val preferences = SdkPreferences(context)
    /**
     * With a single thread, queued flush tasks run one at a time in the order they were queued.
     */
    private val executor = ScheduledThreadPoolExecutor(1)
    private var scheduledTask: ScheduledFuture<*>? = null
    /**
     * Set while an upload is in flight and cleared by the upload callbacks; resendPending records
     * a flush request that arrived in the meantime.
     */
    private var sending = false
    private var resendPending = false
    private val flushTask = Runnable { sendData() }
    private var aaid: String? = null // Advertising Id
    /**
     * Start time in milliseconds of the last advertising id fetch, used for the 5 second cooldown.
     */
    private var lastRunTime: Long = 0
    /**
     * Measured in seconds, and 0 means send at once. It starts at 0, so the init call schedules
     * periodic sends only when the settings return a positive value.
     */
    private var batchInterval: Long = 0
    /**
     * A missing or unparsable stored string leaves an empty object instead of failing
     * construction.
     */
    private var profile = try { JSONObject(preferences.getProfileAsString()) } catch (t: Throwable) { JSONObject() }
    private var userDetails = try { JSONObject(preferences.getUserDetailsAsString()) } catch (t: Throwable) { JSONObject() }

    companion object {
    }

    init {
        setupBatchInterval()
    }

    /**
     * Returns the shared object itself; InstallReferrerListener copies it under lock before adding
     * to it.
     */
    fun getUserDetails(): JSONObject {
        return userDetails
    }

    /**
     * Stores an event and forwards it to the event data store
     *
     * @param event event to be sent to the server, json format
     */
    fun addEvent(event: JSONObject) {
        try {
            val time = System.currentTimeMillis()
            event.put("uuid", UUID.randomUUID().toString())
            // qgts holds seconds, so a time of 12345678 ms is stored as 12345.
            event.put("qgts", time / 1000)
            // Only a non-negative insert result counts as stored, and only then is EventDataStore
            // told about the event.
            if (dbAdapter.insertEvent(event, time) >= 0) {
                (MinevelCore.getInstance().getUserEvent() as? EventDataStore)?.onEventAdded(event)
            }
        } catch (t: Throwable) {
            MinevelLogger.e(t, "Failed to add event")
        }
        // This check runs even when the insert failed, so a send is still triggered when batching
        // is off or 100 or more rows are waiting.
        if ((0L == batchInterval) || (dbAdapter.getRowCount() >= 100)) {
            flush()
        }
    }

    /**
     * this method may alter profile data which is sent to the server via next call
     */
    fun <T> setProfileValue(key: String, value: T) {
        lock.withLock {
            try {
                profile.put(key, value)
                // The whole profile is rewritten to preferences on each change, so it survives a
                // restart until applySentResponse removes the sent values.
                preferences.setProfileAsString(profile.toString())
            } catch (t: Throwable) {
                MinevelLogger.e(t, "Failed to set profile data")
            }
        }
        // Profile changes never count toward the 100-row threshold; with a positive interval they
        // wait for the next scheduled send.
        if ((0L == batchInterval)) {
            flush()
        }
    }

    /**
     * The method to merge user details, the details are sent to the server via next call
     *
     * @param json user details, json format
     */
    fun mergeUserDetails(json: JSONObject) {
        lock.withLock {
            try {
                // Incoming keys overwrite existing ones, and keys missing from json are kept.
                json.keys().forEach {
                    userDetails.put(it, json.get(it))
                }
                preferences.setUserDetailsAsString(userDetails.toString())
            } catch (t: Throwable) {
                MinevelLogger.e(t, "Failed to set user details")
            }
        }
        if ((0L == batchInterval)) {
            flush()
        }
    }

    /**
     * Cleans cached profile and user details
     */
    fun clearAllData() {
        // Only the in-memory objects are reset; the stored preference strings are not rewritten
        // here, so a new DataCollector would load the old values.
        lock.withLock {
            profile = JSONObject()
            userDetails = JSONObject()
        }
    }

    /**
     * Cleans data except events and profile
     */
    fun clearUserDetails() {
        lock.withLock {
            userDetails = JSONObject()
        }
    }

    /**
     * Synchronized on this instance, the same monitor that updateAaid uses.
     */
    @Synchronized
    fun setupBatchInterval() {
        var newInterval = preferences.getSdkSettings().getBatchInterval()
        // For example, a stored interval of -5 becomes 15.
        if (newInterval < 0) {
            MinevelLogger.w("invalid batch interval, fallback to default: %d", newInterval)
            newInterval = 15L
        }
        // The schedule is rebuilt only when the value changes, so repeated calls with the same
        // interval keep the running schedule.
        if (newInterval != batchInterval) {
            MinevelLogger.d("setup batch interval: %d -> %d", batchInterval, newInterval)
            batchInterval = newInterval

            // cancel(false) lets a send that is already running finish.
            scheduledTask?.cancel(false)
            scheduledTask = null
            if (batchInterval > 0L) {
                scheduledTask = executor.scheduleAtFixedRate(flushTask, initialDelay, batchInterval, TimeUnit.SECONDS)
            } else {
                // Switching to 0 sends pending data right away instead of waiting for new events.
                flush()
            }
        } else {
            MinevelLogger.d("setup batch interval (not changed): %d", batchInterval)
        }
    }

    fun flush() {
        // Only queues the send; it returns before the upload starts.
        executor.execute(flushTask)
    }

    fun collectInstallReferrer() {
        val sdkPreferences = SdkPreferences(appContext)
        if (sdkPreferences.isInstallReferrerUpdated()) { // no need to fetch it more than once
            MinevelLogger.d("collect install referrer but not necessary")
            return
        }
        try {
            MinevelLogger.d("start collecting install referrer")
            val referrerClient = InstallReferrerClient.newBuilder(appContext).build()
            referrerClient.startConnection(InstallReferrerListener(referrerClient, this, sdkPreferences))
        } catch (t: Throwable) {
            MinevelLogger.d(t, "get install referrer failed")
        }
    }

    fun requestAdvertisingId(ignoreCooldown: Boolean) {
        MinevelUtil.runOnMainThread {
            fetchAdvertisingIdIfDue(ignoreCooldown)
        }
    }

    // skips the fetch when the last one started less than 5 seconds ago
    private fun fetchAdvertisingIdIfDue(ignoreLimit: Boolean) {
        // For example, a fetch started at 10000 ms blocks a call at 13000 ms, since 3000 < 5000,
        // unless ignoreLimit is true.
        if (!ignoreLimit && (System.currentTimeMillis() - lastRunTime < 5000)) {
            return
        }
        // Set before the fetch starts, so the cooldown counts from its start whether the fetch
        // succeeds or fails.
        lastRunTime = System.currentTimeMillis()
        // getAdvertisingIdInfo is a blocking call, so it runs in an IO coroutine, and updateAaid
        // is applied when it returns.
        CoroutineScope(Dispatchers.IO).launch {
            val adInfo: AdvertisingIdClient.Info? = try {
                AdvertisingIdClient.getAdvertisingIdInfo(appContext)
            } catch (t: Throwable) {
                MinevelLogger.d(t, "get advertising info failed")
                null
            }
            updateAaid(adInfo)
        }
    }

    @Synchronized
    private fun updateAaid(adInfo: AdvertisingIdClient.Info?) {
        // Each check below clears aaid; only an id that passes all of them is kept, and
        // buildUnsentPayload leaves aaid out while it is null.
        aaid = if (adInfo == null) {
            null
        } else if (adInfo.isLimitAdTrackingEnabled) {
            null
        } else if (!EventTracker.getInstance(appContext).getConfig().collectAaid) {
            null
        } else if (!SdkPreferences(appContext).getSdkSettings().isAaidAllowed()) {
            null
        } else if (adInfo.id == "00000000-0000-0000-0000-000000000000") {
            null
        } else {
            adInfo.id
        }
    }

    private fun sendData() {
        if (sending) {
            // During an upload, a new request asks for a follow-up send only when batching is off;
            // with a schedule, the next tick picks up the new data.
            resendPending = (batchInterval == 0L)
            return
        }
        sending = true

        val payload = buildUnsentPayload()
        // length() counts the payload's top-level keys, so it is 0 only for the empty object
        // returned when nothing is pending or building failed.
        val eventCount = payload.length()
        if (0 == eventCount) {
            sending = false
            return
        }
        MinevelLogger.d("Sending data to server: %d", eventCount)
        uploader.sendData(payload,
            {
                if (it) {
                    MinevelLogger.d("Sending data to server success")
                    try {
                        // A failure while removing sent data is only logged; sending is still
                        // reset, and items that were not removed go out again in the next payload.
                        applySentResponse(payload)
                    } catch (t: Throwable) {
                        MinevelLogger.d(t, "update sent status failed")
                    }
                    sending = false
                    if (resendPending) {
                        MinevelLogger.d("continue sending data to server")
                        resendPending = false
                        flush()
                    }
                }
            },
            { throwable: Throwable ->
                MinevelLogger.w(throwable, "Failed to send data to server")
                // After a failed upload nothing is removed, so the same data is rebuilt into the
                // next payload.
                sending = false
                if (resendPending) {
                    MinevelLogger.d("continue sending data to server")
                    resendPending = false
                    flush()
                }
            }
        )
    }

    /**
     * For example, local {a:1,b:2} against sent {a:1,b:3} gives {b:2}: putting null removes a, and
     * b is kept because it changed after sending. It returns null on error, so the caller keeps
     * its old data.
     */
    private fun removeSentData(loggedData: JSONObject, sentData: JSONObject): JSONObject? {
        try {
            sentData.keys().forEach {
                if (!loggedData.has(it)) {
                    return@forEach
                }

                val stored: String? = loggedData.opt(it)?.toString()
                if (sentData.opt(it)?.toString() == stored) {
                    loggedData.put(it, null)
                }
            }
            return loggedData
        } catch (t: Throwable) {
            MinevelLogger.e(t, "remote sent data from preference failed")
        }
        return null
    }

    fun buildUnsentPayload(): JSONObject {
        lock.withLock {
            try {
                val events = JSONArray()
                // Each stored event string is parsed back into JSON, and one bad row makes the
                // whole build fail.
                dbAdapter.getAllEvents().forEach {
                    events.put(JSONObject(it))
                }
                val profile = JSONObject()
                // A key-by-key copy, so later puts or replacements on the live profile do not
                // change a payload that is already built.
                this.profile.keys().forEach {
                    profile.put(it, this.profile.opt(it))
                }
                val userDetails = JSONObject()
                this.userDetails.keys().forEach {
                    userDetails.put(it, this.userDetails.opt(it))
                }
                val total = events.length() + profile.length() + userDetails.length()
                // Nothing is pending, so no payload is built and sendData returns without
                // uploading.
                if (0 == total) {
                    return JSONObject() // returns empty without reset
                }

                val data = JSONObject()
                data.put("userId", SdkUtils.getUserId(appContext))
                data.put("device", "android")
                data.put("events", events)
                data.put("profiles", profile)
                data.put("user_details", userDetails)
                if(!aaid.isNullOrEmpty()) data.put("aaid", aaid)

                // The in-memory data is kept until a send succeeds; applySentResponse then removes
                // what was sent, so unsent values are retried with the next payload.
                return data
            } catch (t: Throwable) {
                MinevelLogger.e(t, "merge unsent data failed")
            }
            // Reached after any build error; sendData treats this the same as having nothing to
            // send.
            return JSONObject()
        }
    }

    fun applySentResponse(dataPoints: JSONObject) {
        // Drops the sent events and the stored values that were sent unchanged
        val events = dataPoints.optJSONArray("events") ?: JSONArray()
        val eventsToDelete = mutableListOf<String>()
        // The string form of each sent event is collected and handed to the database for deletion.
        for (i in 0 until events.length()) {
            events.optJSONObject(i)?.toString()?.let {
                eventsToDelete.add(it)
            }
        }
        // UserEventForwarder reports each deleted event to EventDataStore.
        dbAdapter.deleteEvents(eventsToDelete, UserEventForwarder())

        // Works on a copy of the in-memory data under the lock, then keeps and persists the result.
        lock.withLock {
            // Works on a copy, so the live profile stays unchanged if removeSentData fails partway
            // through.
            val localData = JSONObject(profile.toString())
            val serverData = dataPoints.optJSONObject("profiles") ?: JSONObject()
            removeSentData(localData, serverData)?.let {
                profile = it
                preferences.setProfileAsString(it.toString())
            }

            val localData2 = JSONObject(userDetails.toString())
            val serverData2 = dataPoints.optJSONObject("user_details") ?: JSONObject()
            removeSentData(localData2, serverData2)?.let {
                userDetails = it
                preferences.setUserDetailsAsString(it.toString())
            }
        }
    }
}
