/*
 * Stores analytics events in an EventStore and keeps profile and user-detail values both in memory
 * and in preferences, then sends all of them together as one JSON payload through a DataCollector.
 * Sends run on a single-thread executor, either on a fixed-rate schedule set from the configured
 * batch interval or at once when the interval is zero or the store reaches its size cap.
 * buildPayload takes a snapshot under the lock. After a successful send, applyServerResponse
 * deletes the sent events and drops profile and user-detail values that are unchanged since they
 * were sent. Callers' AsyncResults are gathered on the main thread and told when a send starts,
 * succeeds or fails. The install referrer and advertising id are fetched asynchronously and go
 * into user details or the next payload.
 */
package com.minevel.aiqua.sdk.datacollection

import android.content.Context
import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.SdkCoordinator
import com.minevel.aiqua.sdk.db.event_string.EventStore
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.rest.RestService
import com.minevel.internal.data.EventTracker
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * batchDelay is the initial delay before the first scheduled flush, in seconds, the same unit as
 * batchInterval.
 */
class EventBatchSender(
    private val context: Context,
    restService: RestService,
    private val batchDelay: Long,
    private val eventDb: EventStore
) {
    /**
     * Guards changes to cachedProfile and cachedUserDetails and the payload snapshot. It is
     * reentrant because InstallReferrerListener holds it while calling setUserDetails, which takes
     * it again.
     */
    private val lock = ReentrantLock()
    /**
     * Starts at 0, so in init any positive configured interval counts as a change and schedules
     * flushTask. A configured 0 takes the unchanged branch, so init queues no immediate send.
     */
    private var batchInterval: Long = 0
    private val preferenceRepository = PreferenceStore(context)
    /**
     * If the stored string isn't valid JSON, the cache starts as an empty object instead of
     * failing construction.
     */
    private var cachedProfile: JSONObject = runCatching {
        JSONObject(preferenceRepository.profileAsString)
    }.getOrDefault(JSONObject())
    private var cachedUserDetails: JSONObject = runCatching {
        JSONObject(preferenceRepository.userDetailsAsString)
    }.getOrDefault(JSONObject())
    private var sender: DataCollector = DataSender(context, restService)
    /**
     * One worker thread, so scheduled flushes and queued sendTask runs execute one after another,
     * never in parallel.
     */
    private val executor = ScheduledThreadPoolExecutor(1)
    private var batchFuture: ScheduledFuture<*>? = null
    /**
     * True from the start of sendBatch until a send callback fires; overlapping sendBatch calls
     * check it.
     */
    private var sending: Boolean = false
    /**
     * Records a send request that arrived while a send was running. It is only set when batching
     * is off, and one of the send callbacks consumes it.
     */
    private var hasPendingFlush = false
    private val flushTask = Runnable { flushIfEnabled() }
    private val sendTask = Runnable { sendBatch() }
    /**
     * Only touched on the main thread, because addResult and every notify call go through
     * runOnMainThread.
     */
    private val pendingResults = mutableSetOf<AsyncResult>()
    /**
     * Wall-clock milliseconds of the last accepted flush call, used for its 5-second cooldown.
     */
    private var lastSendTime: Long = 0
    /**
     * Written by updateAaid and read by buildPayload; null means the payload carries no aaid.
     */
    private var aaid: String? = null

    init {
        updateBatchInterval()
    }

    /**
     * Only the in-memory copy is cleared; the preferences string is not changed here.
     */
    fun clearUserDetails() {
        lock.withLock {
            cachedUserDetails = JSONObject()
        }
    }

    fun clearCache() {
        lock.withLock {
            cachedProfile = JSONObject()
            cachedUserDetails = JSONObject()
        }
    }

    /**
     * Returns the live object without locking or copying, so callers that change it should copy it
     * under the lock, as InstallReferrerListener does.
     */
    fun getCachedUserDetails(): JSONObject {
        return cachedUserDetails
    }

    /**
     * A negative id from saveEvent skips the tracker notice. A thrown error is logged, and the
     * size check below still runs.
     */
    fun addEvent(event: JSONObject) {
        runCatching {
            val id = eventDb.saveEvent(event, System.currentTimeMillis())
            if (id >= 0) {
                EventTracker.instance.onEventAdded(event)
            }
        }.onFailure { error ->
            MinevelLogger.Loggers.e(error, "Failed to add event")
        }
        // Sends at once when batching is off or the store holds MAX_SIZE (100) or more events; for
        // example, the 100th stored event triggers a send.
        if (batchInterval == 0L || eventDb.countEvents() >= MAX_SIZE) {
            addResult()
        }
    }

    /**
     * Writes the whole profile back to preferences after each change. A null value removes the
     * key, as org.json put does with null.
     */
    fun setProfileValue(key: String, value: Any?) {
        lock.withLock {
            runCatching {
                cachedProfile.put(key, value)
                preferenceRepository.setProfileAsString(cachedProfile.toString())
            }.onFailure { error ->
                MinevelLogger.Loggers.e(error, "Failed to set profile data")
            }
        }
        if (batchInterval == 0L) {
            addResult()
        }
    }

    /**
     * Merges the given keys into the cache, overwriting values that already exist. Keys not in
     * json stay as they are.
     */
    fun setUserDetails(json: JSONObject) {
        lock.withLock {
            runCatching {
                for (key in json.keys()) {
                    cachedUserDetails.put(key, json.get(key))
                }
                preferenceRepository.setUserDetailsAsString(cachedUserDetails.toString())
            }.onFailure { error ->
                MinevelLogger.Loggers.e(error, "Failed to set user details")
            }
        }
        if (batchInterval == 0L) {
            addResult()
        }
    }

    /**
     * Synchronized on the instance monitor, which is separate from lock. A negative configured
     * value becomes DEFAULT_BATCH_INTERVAL; for example, -1 becomes 15, which flushes every 15
     * seconds after batchDelay.
     */
    @Synchronized
    fun updateBatchInterval() {
        val configuredBatchInterval = preferenceRepository.dataCollector.batchInterval
        val newBatchInterval = configuredBatchInterval.takeIf { it >= 0 } ?: run {
            MinevelLogger.Loggers.w(
                "invalid batch interval, fallback to default: %d",
                configuredBatchInterval
            )
            DEFAULT_BATCH_INTERVAL
        }
        if (newBatchInterval != batchInterval) {
            val oldBatchInterval = batchInterval
            MinevelLogger.Loggers.d(
                "setup batch interval: %d -> %d",
                oldBatchInterval,
                newBatchInterval
            )
            batchInterval = newBatchInterval
            // Passing false lets a flush that is already running finish; only later runs of the
            // old schedule are dropped.
            batchFuture?.cancel(false)
            batchFuture = null
            if (batchInterval > 0) {
                batchFuture = executor.scheduleAtFixedRate(
                    flushTask,
                    batchDelay,
                    batchInterval,
                    TimeUnit.SECONDS
                )
            } else {
                // An interval of zero means no schedule, so queue a send at once to push out
                // anything already stored.
                addResult()
            }
        } else {
            MinevelLogger.Loggers.d(
                "setup batch interval (not changed): %d",
                batchInterval
            )
        }
    }

    /**
     * Adds the result on the main thread before queueing sendTask, which keeps pendingResults
     * main-thread only. With null, this only triggers a send.
     */
    fun addResult(asyncResult: AsyncResult? = null) {
        MinevelUtil.runOnMainThread {
            if (asyncResult != null) {
                pendingResults.add(asyncResult)
            }
            executor.execute(sendTask)
        }
    }

    /**
     * The updated flag is set only by the listener on OK or FEATURE_NOT_SUPPORTED, so other
     * response codes let a later call try again.
     */
    fun collectInstallReferrer() {
        val preferenceRepository = PreferenceStore(context)
        if (preferenceRepository.isInstallReferrerUpdated) {
            MinevelLogger.Loggers.d("collect install referrer but not necessary")
            return
        }
        runCatching {
            MinevelLogger.Loggers.d("start collecting install referrer")
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            referrerClient.startConnection(InstallReferrerListener(referrerClient, this, preferenceRepository))
        }.onFailure { error ->
            MinevelLogger.Loggers.d(error, "get install referrer failed")
        }
    }

    /**
     * Sends nothing itself; it refreshes aaid for later payloads. Unless ignoreCooldown is set, a
     * call within 5000 ms of the last accepted one returns early; for example, a call 3 s later is
     * ignored.
     */
    fun flush(ignoreCooldown: Boolean) {
        MinevelUtil.runOnMainThread {
            if (!ignoreCooldown && (System.currentTimeMillis() - lastSendTime) < 5000) {
                return@runOnMainThread
            }
            lastSendTime = System.currentTimeMillis()
            // The advertising-id lookup blocks, so it runs on the IO dispatcher. A failed lookup
            // passes null, which clears aaid.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                }.onFailure { error ->
                    MinevelLogger.Loggers.d(error, "get advertising info failed")
                }.getOrNull().let { info ->
                    updateAaid(info)
                }
            }
        }
    }

    /**
     * Returns an empty object when there is nothing to send or when building throws; sendBatch
     * treats that as size 0 and reports success without sending.
     */
    fun buildPayload(): JSONObject {
        lock.withLock {
            try {
                val events = JSONArray()
                val eventList = eventDb.getAllEvents()
                for (event in eventList) {
                    // Each stored event string is parsed back into an object; a malformed one
                    // throws and sends control to the catch below.
                    events.put(JSONObject(event))
                }

                val profiles = JSONObject()
                for (key in cachedProfile.keys()) {
                    profiles.put(key, cachedProfile.opt(key))
                }

                val userDetails = JSONObject()
                for (key in cachedUserDetails.keys()) {
                    userDetails.put(key, cachedUserDetails.opt(key))
                }

                // The emptiness check runs before userId and device are added, because those keys
                // alone would make the payload look non-empty.
                if ((userDetails.length() + profiles.length() + events.length()) == 0) {
                    return JSONObject()
                }

                val dataPoints = JSONObject()
                dataPoints.put("userId", AiquaSdk.getMinevelId(context))
                dataPoints.put("device", "android")
                dataPoints.put("events", events)
                dataPoints.put("profiles", profiles)
                dataPoints.put("user_details", userDetails)
                // os_version and a non-empty aaid are included only when the collectDeviceInfo
                // setting is on.
                if (preferenceRepository.dataCollector.collectDeviceInfo) {
                    if (!aaid.isNullOrEmpty()) {
                        dataPoints.put("aaid", aaid)
                    }
                    dataPoints.put("os_version", "${Build.VERSION.SDK_INT}")
                }

                // The in-memory cache and preferences keep every value until
                // applyServerResponse removes the ones that were sent, so unsent data survives a
                // failed request or a restart.
                return dataPoints
            } catch (error: Throwable) {
                MinevelLogger.Loggers.e(error, "merge unsent data failed")
                return JSONObject()
            }
        }
    }

    /**
     * Takes the payload that was just sent, not a server reply. Events are deleted by their
     * re-serialized strings, and EventStoreCallback reports each one to the tracker.
     */
    fun applyServerResponse(dataPoints: JSONObject) {
        val events = dataPoints.optJSONArray("events") ?: JSONArray()
        val eventList = ArrayList<String>()
        for (i in 0 until events.length()) {
            events.optJSONObject(i)?.let { event ->
                eventList.add(event.toString())
            }
        }
        eventDb.deleteEvents(eventList, EventStoreCallback())

        run {
            // If the stored string isn't valid JSON, this throws and skips the remaining steps;
            // sendBatch catches and logs it.
            val profilesFromPreference = JSONObject(preferenceRepository.profileAsString)
            val sentProfile = dataPoints.optJSONObject("profiles") ?: JSONObject()
            removeSentData(profilesFromPreference, sentProfile)?.let { newProfile ->
                preferenceRepository.setProfileAsString(newProfile.toString())
            }
            // Changes the cached object in place; the return value is not needed here.
            lock.withLock { removeSentData(cachedProfile, sentProfile) }
        }

        run {
            val userDetailsFromPreference = JSONObject(preferenceRepository.userDetailsAsString)
            val sentUserDetails = dataPoints.optJSONObject("user_details") ?: JSONObject()
            removeSentData(userDetailsFromPreference, sentUserDetails)?.let { newUserDetails ->
                preferenceRepository.setUserDetailsAsString(newUserDetails.toString())
            }
            lock.withLock { removeSentData(cachedUserDetails, sentUserDetails) }
        }
    }

    // Clears every stored value that is unchanged since it was sent.
    private fun removeSentData(loggedData: JSONObject, sentData: JSONObject): JSONObject? {
        // Values are compared as strings. For example, a stored value of 5 that was sent as 5 is
        // removed, but one changed to 6 after the snapshot stays and goes in the next payload.
        // Putting null removes the key. Returns the changed object, or null if anything throws.
        return runCatching {
            for (key in sentData.keys()) {
                // opt gives null for a missing key, so keys already removed since the snapshot are
                // skipped.
                loggedData.opt(key)?.let { _ ->
                    val sentValue = sentData.opt(key)?.toString()
                    val loggedValue = loggedData.opt(key).toString()
                    if (sentValue == loggedValue) {
                        loggedData.put(key, null)
                    }
                }
            }
            loggedData
        }.onFailure { error ->
            MinevelLogger.Loggers.e(error, "remote sent data from preference failed")
        }.getOrNull()
    }

    private class EventStoreCallback : EventStore.EventCallback {
        override fun onEventSent(event: JSONObject) {
            EventTracker.instance.onEventDeleted(event)
        }
    }

    /**
     * aaid is kept only when info exists, limit-ad-tracking is off, the tracking config allows
     * collecting it, collectDeviceInfo is on, and the id passes the constant check below. Every
     * other case clears it.
     */
    @Synchronized
    private fun updateAaid(info: AdvertisingIdClient.Info?) {
        if (info == null) {
            aaid = null
        } else if (info.isLimitAdTrackingEnabled) {
            aaid = null
        } else {
            val isCollectAaidEnabled = SdkCoordinator.getInstance(context)
                .getDataTrackingConfig().getCollectAaid()
            if (!isCollectAaidEnabled) {
                aaid = null
            } else {
                val dataConfig = PreferenceStore(context).dataCollector
                if (!dataConfig.collectDeviceInfo) {
                    aaid = null
                } else if (info.id == "00000000-0000-0000-0000-000000000000") {
                    aaid = null
                } else {
                    aaid = info.id
                }
            }
        }
    }

    /**
     * The scheduled task; it skips the whole send while SdkCoordinator reports sending disabled,
     * and otherwise runs sendTask directly on the executor thread.
     */
    private fun flushIfEnabled() {
        val enabled = SdkCoordinator.getInstance(context).isSendDataEnabled
        if (enabled) {
            sendTask.run()
        }
    }

    private fun notifyStarted() {
        pendingResults.forEach { it.onStarted() }
    }

    /**
     * Each result gets onSuccess then onCompleted once, because the set is cleared afterwards.
     */
    private fun notifySuccess() {
        pendingResults.forEach {
            it.onSuccess(null)
            it.onCompleted()
        }
        pendingResults.clear()
    }

    /**
     * HTTP errors are mapped from their status code; all other throwables become Unknown.
     */
    private fun notifyFailure(throwable: Throwable) {
        val error = if (throwable is RestService.HttpException) {
            MinevelError.from(throwable.code)
        } else {
            MinevelError.Unknown
        }
        pendingResults.forEach {
            it.onError(error)
            it.onCompleted()
        }
        pendingResults.clear()
    }

    /**
     * Runs on the executor thread. Callers see notifyStarted before the payload is built.
     */
    private fun sendBatch() {
        if (sending) {
            // A send is already running; without batching, send again once it ends.
            hasPendingFlush = batchInterval == 0L
            return
        }
        // Set before building the payload, so a sendTask queued meanwhile sees a send in progress.
        sending = true
        MinevelUtil.runOnMainThread { notifyStarted() }

        val dataPoints = buildPayload()
        val size = dataPoints.length()
        if (size == 0) {
            sending = false
            MinevelUtil.runOnMainThread { notifySuccess() }
            return
        }

        MinevelLogger.Loggers.d("Sending data to server: %d", size)
        // The first callback reports whether the send succeeded; the second receives a thrown
        // error. Each one clears sending before deciding what happens next.
        sender.send(dataPoints, { sendSucceed ->
            if (sendSucceed) {
                runCatching {
                    applyServerResponse(dataPoints)
                }.onFailure { error ->
                    MinevelLogger.Loggers.d(error, "update sent status failed")
                }
                sending = false

                // On the continue path, waiting results are not notified yet; they stay in
                // pendingResults until the follow-up send queued by addResult finishes.
                if (hasPendingFlush) {
                    MinevelLogger.Loggers.d("Sending data to server success (continue)")
                    hasPendingFlush = false
                    addResult()
                } else {
                    MinevelLogger.Loggers.d("Sending data to server success")
                    MinevelUtil.runOnMainThread { notifySuccess() }
                }
            } else {
                sending = false

                if (hasPendingFlush) {
                    MinevelLogger.Loggers.w("Failed to send data to server (continue)")
                    hasPendingFlush = false
                    addResult()
                } else {
                    MinevelLogger.Loggers.w("Failed to send data to server")
                    MinevelUtil.runOnMainThread {
                        notifyFailure(RuntimeException("Failed to send data to server"))
                    }
                }
            }
        }, { error ->
            sending = false

            // Handled like a failed send, but the actual throwable reaches notifyFailure, so HTTP
            // status codes can map to specific errors.
            if (hasPendingFlush) {
                MinevelLogger.Loggers.w(error, "Failed to send data to server (continue)")
                hasPendingFlush = false
                addResult()
            } else {
                MinevelLogger.Loggers.w(error, "Failed to send data to server")
                MinevelUtil.runOnMainThread { notifyFailure(error) }
            }
        })
    }

    /**
     * Handles the referrer client's setup callback and merges the referrer data into the sender's
     * user details.
     */
    private class InstallReferrerListener(
        private val client: InstallReferrerClient,
        private val sender: EventBatchSender,
        private val preferences: PreferenceStore
    ) : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            runCatching {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val response = client.installReferrer
                        val url = response.installReferrer
                        val clickTime = response.referrerClickTimestampSeconds
                        val clickServerTime = response.referrerClickTimestampServerSeconds
                        val installTime = response.installBeginTimestampSeconds
                        val installServerTime = response.installBeginTimestampServerSeconds
                        val version = response.installVersion
                        val experienced = response.googlePlayInstantParam

                        MinevelLogger.Loggers.d(
                            "install referrer: %d, %d, %d, %d, %s, %b, %s",
                            clickTime,
                            clickServerTime,
                            installTime,
                            installServerTime,
                            version,
                            experienced,
                            url
                        )

                        // Copies the cached details through a string round trip while holding the
                        // sender's lock. setUserDetails takes the same reentrant lock, persists
                        // the merge, and may queue a send when batching is off.
                        sender.lock.withLock {
                            val userDetails = JSONObject(sender.getCachedUserDetails().toString())
                            userDetails.put("referrer_url", url)
                            userDetails.put("referrer_click_time", clickTime)
                            userDetails.put("referrer_click_server_time", clickServerTime)
                            userDetails.put("referrer_install_begin_time", installTime)
                            userDetails.put("referrer_install_begin_server_time", installServerTime)
                            userDetails.put("referrer_install_version", version)
                            userDetails.put("referrer_instant_experienced", experienced)
                            sender.setUserDetails(userDetails)
                        }

                        // Set only after the merge succeeds, so later collectInstallReferrer calls
                        // return early.
                        preferences.setInstallReferrerUpdated(true)
                    }
                    // An unsupported feature is also final, so it sets the same flag without
                    // storing any data.
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        MinevelLogger.Loggers.d("install referrer unsupported")
                        preferences.setInstallReferrerUpdated(true)
                    }
                    else -> {
                        // The flag is left unset, so the next collectInstallReferrer call starts a
                        // new connection.
                        MinevelLogger.Loggers.d("install referrer unavailable: %d", responseCode)
                    }
                }
                // The connection is ended in both paths; on failure the end call is wrapped so its
                // own error is ignored.
                client.endConnection()
            }.onFailure { error ->
                MinevelLogger.Loggers.d(error, "handle install referrer setup finish failed")
                runCatching { client.endConnection() }
            }
        }

        /**
         * Only logged; the connection is not reopened here.
         */
        override fun onInstallReferrerServiceDisconnected() {
            MinevelLogger.Loggers.d("install referrer service disconnected")
        }
    }

    companion object {
        /**
         * Number of stored events at which addEvent sends without waiting for the schedule.
         */
        private const val MAX_SIZE = 100
        /**
         * Used in seconds, in place of a negative configured interval.
         */
        private const val DEFAULT_BATCH_INTERVAL = 15L
    }
}
