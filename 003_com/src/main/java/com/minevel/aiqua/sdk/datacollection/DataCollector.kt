/*
 * Buffers analytics data and uploads it in batches. Events go to a database through dbAdapter,
 * while profile values and user details sit in two in-memory JSON caches that are mirrored to
 * preferences so they survive a restart. Each upload runs handleSendToServer on a single-thread
 * scheduled executor, either from the fixed-rate timer set by setupBatchInterval or at once
 * through sendToServer when the batch interval is zero or 100 events are queued. mergeUnsentData
 * builds one payload and empties the caches. On success updateSentStatus deletes the sent events
 * and prunes matching preference values; on failure restoreUnsentData puts the cached values back.
 */
package com.minevel.aiqua.sdk.datacollection

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.db.event_string.EventStringDbAdapter
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.rest.RESTClient
import com.minevel.internal.MinevelSdk
import com.minevel.internal.data.UserEventImpl
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.syleza.qg.BuildConfig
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
 * initialDelay is in seconds, because setupBatchInterval passes it to scheduleAtFixedRate with
 * TimeUnit.SECONDS, so the first timed upload starts 5 seconds after scheduling by default.
 */
internal class DataCollector(
    private val context: Context,
    restClient: RESTClient,
    private val initialDelay: Long = 5,
    private val dbAdapter: EventStringDbAdapter,
) {
    private val dataCollectionService = DataCollectionRemoteService(context, restClient)
    /**
     * Guards cachedProfile and cachedUserDetails. Because it is reentrant, code that already holds
     * it, such as the install referrer callback calling setUserDetail or mergeUnsentData calling
     * clearCaches, can take it again.
     */
    private val lock = ReentrantLock()

    /**
     * These two caches hold only what has not yet gone into a payload; mergeUnsentData swaps them
     * for empty objects, while the preference copies are pruned only after a successful send.
     */
    internal var cachedProfile: JSONObject
    internal var cachedUserDetails: JSONObject
    private val preferenceRepository = PreferenceRepository(context)
    /**
     * A single thread runs every handleSendToServer call in turn, so two merges never overlap on
     * this executor.
     */
    private val executorService = ScheduledThreadPoolExecutor(1)
    private var scheduledFuture: ScheduledFuture<*>? = null
    private val sendToServerRunnable = Runnable { handleSendToServer() }
    /**
     * Set while a payload is in flight and cleared by the send callbacks, so a second trigger
     * during that time does not build a duplicate payload.
     */
    private var dataCollectionInProgress: Boolean = false
    private var continueSendDataToServer: Boolean = false
    private var lastCollectAaidTimestamp: Long = 0

    /**
     * The getter shares the instance monitor with the synchronized updateAdvertisingId, so readers
     * never see a half-finished update.
     */
    @get:Synchronized
    var aaid: String? = null
        private set

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal var flushPeriod: Long = 0

    init {
        // when app launch, copy logged data which are not sent yet to memory
        cachedProfile = try {
            JSONObject(preferenceRepository.loggedProfile)
        } catch (_: Throwable) {
            JSONObject()
        }
        cachedUserDetails = try {
            JSONObject(preferenceRepository.loggedUserDetails)
        } catch (_: Throwable) {
            JSONObject()
        }

        // flushPeriod starts at 0, so a stored interval of 0 counts as unchanged and only logs,
        // while any positive value starts the timer here.
        setupBatchInterval()
    }

    fun addEvent(event: JSONObject) {
        try {
            val currentTime = System.currentTimeMillis()
            event.put("uuid", UUID.randomUUID().toString())

            // qgts is whole seconds, for example 12_345_678 ms becomes 12_345.
            event.put("qgts", currentTime / 1000L)

            val rowId = dbAdapter.create(event, currentTime)
            // A negative row ID means the insert failed, so listeners are told only about stored
            // events.
            if (rowId >= 0) {
                (MinevelSdk.get().userEvent as? UserEventImpl)?.onEventAdded(event)
            }
        } catch (throwable: Throwable) {
            MinevelLogger.Loggers.e(throwable, "Failed to add event")
        }

        // The flush check runs even when storing failed. A full queue of 100 or more rows forces
        // an upload without waiting for the timer.
        if (flushPeriod == 0L || dbAdapter.rowCount >= MAX_EVENT_QUEUE_SIZE) {
            sendToServer()
        }
    }

    fun <T> setProfile(key: String, value: T) {
        lock.withLock {
            try {
                // A later value for the same key replaces the earlier one, and the whole cache is
                // rewritten to preferences each time.
                cachedProfile.put(key, value)
                val string = cachedProfile.toString()
                preferenceRepository.loggedProfile = string
            } catch (throwable: Throwable) {
                MinevelLogger.Loggers.e(throwable, "Failed to set profile data")
            }
        }

        if (flushPeriod == 0L) {
            sendToServer()
        }
    }

    fun setUserDetail(json: JSONObject) {
        lock.withLock {
            try {
                val iterator = json.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    // Merges key by key, so keys already in the cache but absent from json are
                    // kept.
                    cachedUserDetails.put(key, json[key])
                }
                preferenceRepository.loggedUserDetails = cachedUserDetails.toString()
            } catch (throwable: Throwable) {
                MinevelLogger.Loggers.e(throwable, "Failed to set user details")
            }
        }

        if (flushPeriod == 0L) {
            sendToServer()
        }
    }

    fun clearCaches() {
        lock.withLock {
            cachedProfile = JSONObject()
            cachedUserDetails = JSONObject()
        }
    }

    fun clearCachedUserDetails() {
        lock.withLock {
            cachedUserDetails = JSONObject()
        }
    }

    @Synchronized
    fun setupBatchInterval() {
        var newFlushPeriod: Long = preferenceRepository.dataCollector.batchInterval
        // A negative stored interval, for example -1, becomes DEFAULT_DBACK_BATCH_INTERVAL_SECONDS
        // (15).
        if (newFlushPeriod < 0L) {
            MinevelLogger.Loggers.w("invalid batch interval, fallback to default: %d", newFlushPeriod)
            newFlushPeriod = DEFAULT_DBACK_BATCH_INTERVAL_SECONDS
        }
        if (newFlushPeriod != flushPeriod) {
            MinevelLogger.Loggers.d("setup batch interval: %d -> %d", flushPeriod, newFlushPeriod)
            this.flushPeriod = newFlushPeriod
            // The old timer is cancelled without interrupting a run in progress before any new one
            // is set, so at most one fixed-rate schedule is active.
            scheduledFuture?.cancel(false)
            scheduledFuture = null
            // For example, a new interval of 30 gives a first run after initialDelay seconds and
            // then one every 30 seconds. A new interval of 0 instead sends at once.
            if (0 < flushPeriod) {
                scheduledFuture = executorService.scheduleAtFixedRate(
                    sendToServerRunnable,
                    initialDelay, flushPeriod, TimeUnit.SECONDS
                )
            } else {
                sendToServer()
            }
        } else {
            MinevelLogger.Loggers.d("setup batch interval (not changed): %d", flushPeriod)
        }
    }

    fun sendToServer() {
        // Only queues the work on the single executor thread, so callers return at once.
        executorService.execute(sendToServerRunnable)
    }

    fun collectInstallReferrer() {
        val preferenceRepository = PreferenceRepository(context)
        // Set after an OK or unsupported answer, so later calls return here and the referrer is
        // read at most once per install.
        if (preferenceRepository.installReferrerUpdated) {
            MinevelLogger.Loggers.d("collect install referrer but not necessary")
            return
        }

        try {
            MinevelLogger.Loggers.d("start collecting install referrer")
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    try {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                val response = referrerClient.installReferrer
                                val installReferrer = response.installReferrer
                                val referrerClickTimestampSeconds = response.referrerClickTimestampSeconds
                                val referrerClickTimestampServerSeconds = response.referrerClickTimestampServerSeconds
                                val installBeginTimestampSeconds = response.installBeginTimestampSeconds
                                val installBeginTimestampServerSeconds = response.installBeginTimestampServerSeconds
                                val installVersion = response.installVersion
                                val googlePlayInstantParam = response.googlePlayInstantParam
                                MinevelLogger.Loggers.d(
                                    "install referrer: %d, %d, %d, %d, %s, %b, %s",
                                    referrerClickTimestampSeconds, referrerClickTimestampServerSeconds,
                                    installBeginTimestampSeconds, installBeginTimestampServerSeconds,
                                    installVersion, googlePlayInstantParam, installReferrer
                                )

                                lock.withLock {
                                    // Works on a copy of the current user details with the
                                    // referrer keys added. setUserDetail then merges the copy
                                    // back, persists it and may send it.
                                    val referrerDetail = JSONObject(cachedUserDetails.toString()).apply {
                                        put("referrer_url", installReferrer)
                                        put("referrer_click_time", referrerClickTimestampSeconds)
                                        put("referrer_click_server_time", referrerClickTimestampServerSeconds)
                                        put("referrer_install_begin_time", installBeginTimestampSeconds)
                                        put("referrer_install_begin_server_time", installBeginTimestampServerSeconds)
                                        put("referrer_install_version", installVersion)
                                        put("referrer_instant_experienced", googlePlayInstantParam)
                                    }

                                    setUserDetail(referrerDetail)
                                }

                                // Only reached if building and merging the details did not throw,
                                // so a failure leaves the flag false and a later call tries again.
                                preferenceRepository.installReferrerUpdated = true
                            }
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                                MinevelLogger.Loggers.d("install referrer unsupported")
                                preferenceRepository.installReferrerUpdated = true
                            }
                            else -> {
                                // Other codes leave installReferrerUpdated false, so a later call
                                // retries.
                                MinevelLogger.Loggers.d("install referrer unavailable: %d", responseCode)
                            }
                        }
                    } catch (throwable: Throwable) {
                        MinevelLogger.Loggers.d(throwable, "handle install referrer setup finish failed")
                    } finally {
                        // Closes the connection whatever the response code, including after an
                        // exception.
                        referrerClient.endConnection()
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    MinevelLogger.Loggers.d("install referrer service disconnected")
                }
            })
        } catch (throwable: Throwable) {
            MinevelLogger.Loggers.d(throwable, "get install referrer failed")
        }
    }

    fun collectAaid(ignoreCooldown: Boolean = false) {
        // The cooldown check and the timestamp update both run on the main thread, so calls from
        // any thread see one consistent lastCollectAaidTimestamp.
        MinevelUtil.runOnMainThread {
            // With the 5-second cooldown, a call 3000 ms after the last collection is skipped
            // unless ignoreCooldown is true.
            if (!ignoreCooldown && System.currentTimeMillis() - lastCollectAaidTimestamp < MIN_INTERVAL_COLLECT_AAID) {
                if (BuildConfig.DEBUG) {
                    MinevelLogger.Loggers.d("collect aaid but is cool down")
                }
                return@runOnMainThread
            }

            lastCollectAaidTimestamp = System.currentTimeMillis()
            // The advertising ID lookup blocks, so it runs on the IO dispatcher; a failed lookup
            // passes null, which clears aaid.
            CoroutineScope(Dispatchers.IO).launch {
                val info = try {
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (throwable: Throwable) {
                    MinevelLogger.Loggers.d(throwable, "get advertising info failed")
                    null
                }

                updateAdvertisingId(info)
            }
        }
    }

    internal fun mergeUnsentData(): JSONObject {
        lock.withLock {
            try {
                val events = JSONArray()
                val dbData = dbAdapter.all
                // Events are only read here. The rows stay in the database until updateSentStatus
                // deletes them after a successful send.
                dbData.forEach { eventString ->
                    events.put(JSONObject(eventString))
                }

                val profiles = JSONObject()
                val iteratorProfile = cachedProfile.keys()
                while (iteratorProfile.hasNext()) {
                    val key = iteratorProfile.next()
                    // Copies key by key into a new object, so clearCaches below cannot change the
                    // payload.
                    profiles.put(key, cachedProfile.opt(key))
                }

                val userDetails = JSONObject()
                val iteratorUserDetails = cachedUserDetails.keys()
                while (iteratorUserDetails.hasNext()) {
                    val key = iteratorUserDetails.next()
                    userDetails.put(key, cachedUserDetails.opt(key))
                }

                // With no events, profile or user details the result is an empty object, which
                // handleSendToServer takes as nothing to send.
                if (events.length() + profiles.length() + userDetails.length() == 0) {
                    return JSONObject()
                }

                return JSONObject().apply {
                    put("userId", Utility.getMinevelId(context))
                    put("device", "android")
                    put("events", events)
                    put("profiles", profiles)
                    put("user_details", userDetails)
                    if (!aaid.isNullOrEmpty()) {
                        put("aaid", aaid)
                    }
                }.apply {
                    // Emptying the caches here means values set during the upload go into the next
                    // payload instead of this one.
                    clearCaches()
                }
            } catch (throwable: Throwable) {
                MinevelLogger.Loggers.e(throwable, "merge unsent data failed")
                return JSONObject()
            }
        }
    }

    internal fun updateSentStatus(dataPoints: JSONObject) {
        // A payload without an events array deletes nothing.
        val events = (dataPoints.optJSONArray("events") ?: JSONArray())
        val eventList = mutableListOf<String>()
        for (i in 0 until events.length()) {
            // Each sent event is passed to delete in its string form, and the callback reports
            // each deleted event as sent.
            events.optJSONObject(i)?.let { eventList.add(it.toString()) }
        }
        dbAdapter.delete(eventList, object : EventStringDbAdapter.EventDeletedCallback {
            override fun onEventDeleted(event: JSONObject) {
                (MinevelSdk.get().userEvent as? UserEventImpl)?.onEventSent(event)
            }
        })

        val cachedProfile = JSONObject(preferenceRepository.loggedProfile)
        val sentProfile = dataPoints.optJSONObject("profiles") ?: JSONObject()
        // Only the preference copies are pruned. A null result from a parse or put error leaves
        // the stored text unchanged.
        removeSentDataFromPreference(cachedProfile, sentProfile)?.let {
            preferenceRepository.loggedProfile = it.toString()
        }

        val cachedUserDetails = JSONObject(preferenceRepository.loggedUserDetails)
        val sentUserDetails = dataPoints.optJSONObject("user_details") ?: JSONObject()
        removeSentDataFromPreference(cachedUserDetails, sentUserDetails)?.let {
            preferenceRepository.loggedUserDetails = it.toString()
        }
    }

    private fun handleSendToServer() {
        if (this.dataCollectionInProgress) {
            // With a timer running, the next tick picks up new data, so only immediate mode
            // (flushPeriod 0) asks for a follow-up send.
            this.continueSendDataToServer = flushPeriod == 0L
            if (BuildConfig.DEBUG) {
                if (continueSendDataToServer) {
                    MinevelLogger.Loggers.d("Sending data to server but is sending (continue)")
                } else {
                    MinevelLogger.Loggers.d("Sending data to server but is sending (skip)")
                }
            }
            return
        }

        this.dataCollectionInProgress = true

        val dataPoints = mergeUnsentData()
        // This is the number of top-level keys in the payload (5, or 6 with aaid), not the number
        // of events.
        val dataLength = dataPoints.length()
        if (dataLength == 0) {
            dataCollectionInProgress = false
            return
        }

        if (BuildConfig.DEBUG) {
            MinevelLogger.Loggers.d("Sending data to server: %d, %s", dataLength, dataPoints)
        }
        else {
            MinevelLogger.Loggers.d("Sending data to server: %d", dataLength)
        }

        // Every response and error resets dataCollectionInProgress. A failed send puts the unsent
        // profile and user details back in the caches.
        dataCollectionService.sendDataToServer(dataPoints, { isSuccess ->
            if (isSuccess) {
                MinevelLogger.Loggers.d("Sending data to server success")
                try {
                    // A failure while clearing sent data is only logged, so the in-progress flag
                    // is still reset below.
                    updateSentStatus(dataPoints)
                } catch (throwable: Throwable) {
                    MinevelLogger.Loggers.d(throwable, "update sent status failed")
                }

                this.dataCollectionInProgress = false
                if (this.continueSendDataToServer) {
                    MinevelLogger.Loggers.d("continue sending data to server")
                    this.continueSendDataToServer = false
                    sendToServer()
                }
            } else {
                // On a rejected send, only the profile and user details go back into memory; the
                // events never left the database.
                restoreUnsentData(dataPoints)
                this.dataCollectionInProgress = false
            }
        }, { error ->
            MinevelLogger.Loggers.w(error, "Failed to send data to server")
            restoreUnsentData(dataPoints)
            this.dataCollectionInProgress = false
            if (this.continueSendDataToServer) {
                MinevelLogger.Loggers.d("continue sending data to server")
                this.continueSendDataToServer = false
                sendToServer()
            }
        })
    }

    private fun restoreUnsentData(dataPoints: JSONObject) {
        lock.withLock {
            try {
                val profiles = dataPoints.optJSONObject("profiles") ?: JSONObject()
                profiles.keys().forEach { key ->
                    if (!cachedProfile.has(key)) cachedProfile.put(key, profiles.opt(key))
                }
                val userDetails = dataPoints.optJSONObject("user_details") ?: JSONObject()
                userDetails.keys().forEach { key ->
                    if (!cachedUserDetails.has(key)) cachedUserDetails.put(key, userDetails.opt(key))
                }
                // Writes the merged caches back so a restart still holds the restored values.
                preferenceRepository.loggedProfile = cachedProfile.toString()
                preferenceRepository.loggedUserDetails = cachedUserDetails.toString()
            } catch (throwable: Throwable) {
                MinevelLogger.Loggers.e(throwable, "restore unsent data failed")
            }
        }
    }

    private fun removeSentDataFromPreference(loggedData: JSONObject, sentData: JSONObject): JSONObject? {
        try {
            sentData.keys().forEach { key ->
                val loggedValue = loggedData.opt(key) ?: return@forEach
                val sentValue = sentData.opt(key)

                // Values are compared as strings, so a key changed after sending stays. For
                // example, logged age 31 against sent age 30 is kept.
                if (sentValue?.toString() == loggedValue.toString()) {
                    // In org.json, putting null removes the key.
                    loggedData.put(key, null)
                }
            }

            return loggedData
        } catch (throwable: Throwable) {
            MinevelLogger.Loggers.e(throwable, "remote sent data from preference failed")
            return null
        }
    }

    @Synchronized
    private fun updateAdvertisingId(info: AdvertisingIdClient.Info?) {
        // Each refusal below sets aaid to null, so a later refusal also drops an ID collected
        // earlier.
        if (info == null) {
            aaid = null
            if (BuildConfig.DEBUG) {
                MinevelLogger.Loggers.d("collect aaid but no info")
            }
            return
        } else if (info.isLimitAdTrackingEnabled) {
            aaid = null
            if (BuildConfig.DEBUG) {
                MinevelLogger.Loggers.d("collect aaid but limited tracking enabled: %s", info.id)
            }
            return
        } else if (Coordinator.getInstance(context).dataTrackingConfig.collectAaid != true) {
            aaid = null
            if (BuildConfig.DEBUG) {
                MinevelLogger.Loggers.d("collect aaid but data tracking disabled")
            }
            return
        } else if (!PreferenceRepository(context).dataCollector.appendAdvertisingId) {
            aaid = null
            if (BuildConfig.DEBUG) {
                MinevelLogger.Loggers.d("collect aaid but appending aaid disabled")
            }
            return
        } else if (info.id == EMPTY_AAID) {
            aaid = null
            if (BuildConfig.DEBUG) {
                MinevelLogger.Loggers.d("collect aaid but is empty")
            }
            return
        } else {
            aaid = info.id
            if (BuildConfig.DEBUG) {
                MinevelLogger.Loggers.d("collect aaid: %s", aaid)
            }
        }
    }

    companion object {
        /**
         * The row count at or above which addEvent forces an immediate upload.
         */
        private const val MAX_EVENT_QUEUE_SIZE = 100

        /**
         * The fallback for a negative stored batch interval.
         */
        const val DEFAULT_DBACK_BATCH_INTERVAL_SECONDS: Long = 15
        const val DEFAULT_TRACK_INSTALL_REFERRER = false
        const val DEFAULT_APPEND_ADVERTISING_ID = false

        private const val MIN_INTERVAL_COLLECT_AAID = 1000L * 5 // 5 seconds

        private const val EMPTY_AAID = "00000000-0000-0000-0000-000000000000"
    }
}
