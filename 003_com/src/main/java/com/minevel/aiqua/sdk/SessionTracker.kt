/*
 * Counts app sessions and records fatal crashes, then posts both as JSON events to an analytics
 * endpoint read from preferences. onForeground and onBackground run on one worker thread and
 * decide when a new session starts, which happens after more than 30 minutes in the background. A
 * new session increments a persisted count and calls trackSession, which either posts the count
 * now or schedules an AlarmManager alarm so SessionTrackReceiver retries later. onFatalError
 * stores a crash event in preferences, and uploadCrashIfNecessary sends it later and clears it
 * only if the upload succeeds. Writes to sessionId and lastEnterBackgroundTime happen only inside
 * execute blocks, so they are serialized on the worker thread.
 */
package com.minevel.aiqua.sdk

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import androidx.collection.ArrayMap

import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger
import com.minevel.internal.MinevelSdk
import com.syleza.qg.BuildConfig

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Track session/crash event
 */
object SessionTracker {

    /**
     * Started when the object is first initialized and never quit. execute posts work to this
     * thread, so session state is changed in call order.
     */
    private val workerThread = HandlerThread(SessionTracker::class.java.simpleName).apply {
        this.start()
    }
    private val workerHandler = Handler(workerThread.looper)

    /**
     * 30 minutes, that is 1,800,000 ms.
     */
    private const val SESSION_BACKGROUND_TIME_MS = 30 * 60 * 1000L

    /**
     * Used by getSyncAlarmPendingIntent. The same action, component and request code give the same
     * PendingIntent, so cancelSyncAlarm matches the alarm set earlier.
     */
    private const val ACTION_SESSION_SYNC_TIMEOUT = "com.minevel.aiqua.sdk.SessionTracker.ACTION_SESSION_SYNC_TIMEOUT"

    private const val PREFERENCE_SESSION_TRACKER = "SessionTracker"

    private const val KEY_SESSION_COUNT = "sessionCount"
    private const val KEY_LAST_TRACK_SESSION_TIMESTAMP = "lastTrackSessionTimestamp"

    /**
     * Replaced on every new session in onForeground. Events built before the first foreground
     * carry the initial value.
     */
    var sessionId: String = ""
        private set

    private const val EVENT_NAME_SESSION = "sessions"
    private const val EVENT_NAME_FATAL_ERROR = "fatal_error"

    /**
     * Zero until onBackground sets it. onForeground resets it to 0, so a later onForeground with
     * no onBackground in between sees a gap of more than 30 minutes and starts another session.
     */
    private var lastEnterBackgroundTime = 0L


    var appTargetSdkVersion: Int = 0 // api version of the SDK against which the application code is designed to work.
        private set
    var appVersionName: String = ""
        private set
    var appVersionCode: Long = 0
        private set

    /**
     * The lookup is skipped once appVersionName is filled in. If a failure is caught,
     * appVersionName stays empty and the next call tries again.
     */
    fun prepare(context: Context) {
        if (appVersionName.isEmpty()) {
            try {
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
                appTargetSdkVersion = packageInfo.applicationInfo!!.targetSdkVersion
                appVersionName = packageInfo.versionName!!
                // On API 28 and above, longVersionCode includes the major version in its upper 32
                // bits. Older releases only have the int versionCode.
                appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }
                MinevelLogger.Loggers.d(
                    "prepare (target sdk and app version): %d, %s, %d",
                    appTargetSdkVersion, appVersionName, appVersionCode
                )
            } catch (e: Throwable) {
                MinevelLogger.Loggers.d(e, "failed to get package info")
            }
        }
    }

    /**
     * Each stored payload is uploaded in its own IO coroutine and cleared only when its upload
     * reports success. A failed upload keeps the payload for the next call.
     */
    fun uploadCrashIfNecessary(context: Context) {
        execute {
            val preference = PreferenceRepository(context)

            val rollbarUncaughtException = preference.rollbarUncaughtException
            if (rollbarUncaughtException != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    if (TrackUtil.createItem(context, rollbarUncaughtException)) {
                        preference.rollbarUncaughtException = null
                    }
                }
            }

            val airisUncaughtException = preference.airisUncaughtException
            if (airisUncaughtException != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    if (trackEvent(context, airisUncaughtException)) {
                        // The crash count goes back to 0 only after the stored crash event is
                        // delivered, so counts from crashes that were never sent keep adding up.
                        preference.airisCrashCount = 0
                        preference.airisUncaughtException = null
                    }
                }
            }
        }
    }

    fun onForeground(context: Context) {
        execute {
            val now = System.currentTimeMillis()
            // Example: backgrounded at 10:00 and foregrounded at 10:31 gives 31 min > 30 min, so a
            // new session starts. Foregrounded at 10:29 instead, the old sessionId is kept.
            val isNewSession = now - lastEnterBackgroundTime > SESSION_BACKGROUND_TIME_MS
            lastEnterBackgroundTime = 0
            if (isNewSession) {
                // The session id has the form "<minevelId>_<millis>".
                sessionId = "${Utility.getMinevelId(context)}_${now}"
                val preference = Utility.getSharedPreferences(context, PREFERENCE_SESSION_TRACKER)
                // The count holds sessions not yet reported. trackSession resets it to 0 only
                // after a successful post.
                val sessionCount = preference.getInt(KEY_SESSION_COUNT, 0) + 1
                preference.edit().putInt(KEY_SESSION_COUNT, sessionCount).apply()
                MinevelLogger.Loggers.d("onForeground (new session): %s, %d", sessionId, sessionCount)
                trackSession(context)
            } else {
                MinevelLogger.Loggers.d("onForeground: %s", sessionId)
            }
        }
    }

    fun onBackground() {
        execute {
            MinevelLogger.Loggers.d("onBackground: %s", sessionId)
            lastEnterBackgroundTime = System.currentTimeMillis()
        }
    }

    /**
     * Runs directly on the calling thread, not through execute, so the event body is stored before
     * this method returns. If the body cannot be built, generateEventBody returns null and that
     * null is stored.
     */
    fun onFatalError(context: Context, error: Throwable) {
        val preference = PreferenceRepository(context)
        // store crash count
        val crashCount = preference.airisCrashCount + 1
        preference.airisCrashCount = crashCount

        val postBody = generateEventBody(
            context = context,
            eventName = EVENT_NAME_FATAL_ERROR,
            properties = ArrayMap<String, Any?>().apply {
                // Example: "java.lang.IllegalStateException: boom".
                this["error"] = "${error::class.java.name}: ${error.message}"
                this["count"] = crashCount
            },
        )
        MinevelLogger.Loggers.d("onFatalError: %s, %s", error.message, postBody)
        preference.airisUncaughtException = postBody
    }

    /**
     * force skips the cool-down check in trackSession, so pending sessions are posted even inside
     * the aggregation window.
     */
    fun flush(context: Context) {
        execute {
            MinevelLogger.Loggers.d("flush")
            trackSession(context, true)
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun trackSession(context: Context, force: Boolean = false) {
        // Makes sure the app version fields are filled before the event body reads them.
        prepare(context)

        val preferenceRepository = PreferenceRepository(context)
        val analytics = preferenceRepository.analytics
        // no analytics, stop it
        if (analytics?.airis?.domain.isNullOrEmpty() || analytics?.airis?.api.isNullOrEmpty()) {
            MinevelLogger.Loggers.d("track session but no analytics")
            return
        }

        // aggregation is in seconds. For example, 600 becomes 600,000 ms. A value of 0 turns off
        // both the cool-down and the alarms.
        val aggregation = (analytics?.airis?.aggregation ?: 0L) * 1000L
        val preference = Utility.getSharedPreferences(context, PREFERENCE_SESSION_TRACKER)

        // no session
        val sessionCount = preference.getInt(KEY_SESSION_COUNT, 0)
        if (sessionCount == 0) {
            MinevelLogger.Loggers.d("track session but no session count: %d", sessionCount)
            // Nothing is pending, but the alarm is still re-armed one aggregation period from now.
            arrangeSyncAlarm(context, System.currentTimeMillis() + aggregation)
            return
        }

        // is not cool down, save the session count and update cooldown alarm
        val lastTrackSessionTimestamp = preference.getLong(KEY_LAST_TRACK_SESSION_TIMESTAMP, 0)
        // Example: aggregation of 600 s, last post at 10:00, now 10:05. Five minutes is less than
        // ten, so the post is deferred and the alarm is set for 10:10.
        if (!force && aggregation != 0L && System.currentTimeMillis() - lastTrackSessionTimestamp < aggregation) {
            MinevelLogger.Loggers.d("track session but is cool down: %d", sessionCount)
            preference.edit().putInt(KEY_SESSION_COUNT, sessionCount).commit()
            arrangeSyncAlarm(context, lastTrackSessionTimestamp + aggregation)
            return
        }

        val postBody = generateEventBody(
            context = context,
            eventName = EVENT_NAME_SESSION,
            properties = ArrayMap<String, Any?>().apply {
                this["count"] = sessionCount
            },
        )

        // track and result
        if (postBody != null) {
            val success = trackEvent(context, postBody)
            if (success) {
                MinevelLogger.Loggers.d("track session success: %d", sessionCount)
                // commit writes synchronously on the worker thread. The timestamp starts the next
                // cool-down window.
                preference.edit().putLong(KEY_LAST_TRACK_SESSION_TIMESTAMP, System.currentTimeMillis())
                    .putInt(KEY_SESSION_COUNT, 0)
                    .commit()
            } else {
                MinevelLogger.Loggers.d("track session failed: %d", sessionCount)
                preference.edit().putInt(KEY_SESSION_COUNT, sessionCount).commit()
            }
        }

        // still update the alarm to sync session later
        arrangeSyncAlarm(context, System.currentTimeMillis() + aggregation)
    }

    /**
     * Does blocking network I/O on the calling thread. Missing config, a malformed URL, a timeout
     * or any other exception all return false. Only a 2xx response returns true.
     */
    internal fun trackEvent(context: Context, postBody: JSONObject): Boolean {
        var connection: HttpURLConnection? = null
        try {
            val eventName = postBody.optString("event", "no event name")
            val preferenceRepository = PreferenceRepository(context)
            val analytics = preferenceRepository.analytics ?: return false

            val domain = analytics.airis?.domain ?: return false
            val api = analytics.airis?.api ?: return false

            val url = URL(api)

            if (BuildConfig.DEBUG) {
                MinevelLogger.Loggers.d("track event: %s, %s, %s", eventName, api, postBody)
            } else {
                MinevelLogger.Loggers.d("track event: %s", eventName)
            }

            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connect timeout is 10 s and read timeout is 30 s, both in milliseconds.
                connectTimeout = 10000
                readTimeout = 30000
                useCaches = false
                doOutput = true
                doInput = true // the response code below is read from the input side
                addRequestProperty("content-type", "application/json")
                connect() // don't move to any line above
            }
            connection.outputStream.use {
                // Adds the domain to the caller's JSONObject itself, so the caller's object also
                // gains "host". The request goes to the api URL.
                postBody.put("host", domain)
                it.write(postBody.toString().toByteArray(StandardCharsets.UTF_8))
            }
            val responseCode = connection.responseCode

            if (BuildConfig.DEBUG) {
                MinevelLogger.Loggers.d(
                    "track event response: %s, %d, %s",
                    eventName,
                    responseCode,
                    postBody
                )
            } else {
                MinevelLogger.Loggers.d("track event response: %s, %d", eventName, responseCode)
            }

            // Redirects and error statuses, for example 302 or 500, count as failures, so the
            // caller keeps its pending data.
            return responseCode in 200..299
        } catch (e: Throwable) {
            MinevelLogger.Loggers.d(e, "track event failed: %s", postBody)
        } finally {
            connection?.disconnect()
        }
        return false
    }

    /**
     * Top-level fields come first, then basic properties, then caller properties, all prefixed
     * "ce_". A caller key that matches a basic key overwrites it. Any exception from put makes the
     * whole result null.
     */
    private fun generateEventBody(
        context: Context,
        eventName: String,
        properties: Map<String, Any?>?
    ): JSONObject? {
        return try {
            val postBody = JSONObject()
            postBody.put("event", eventName)
            postBody.put("cookie", Utility.getMinevelId(context))
            postBody.put("os", "Android ${Build.VERSION.RELEASE}")
            postBody.put("app", "android")
            postBody.put("timestamp", System.currentTimeMillis())
            generateBasicProperties(context).forEach { (key, value) ->
                postBody.put("ce_${key}", value)
            }
            properties?.forEach { (key, value) ->
                postBody.put("ce_${key}", value)
            }
            postBody
        } catch (e: Throwable) {
            MinevelLogger.Loggers.d(e, "create event body failed")
            null
        }
    }

    private fun generateBasicProperties(context: Context): Map<String, Any?> {
        prepare(context)
        val preferenceRepository = PreferenceRepository(context)
        return ArrayMap<String, Any?>().apply {
            // basic
            this["identifier"] = context.packageName
            // Falls back from Coordinator's id to the stored "appId", then to "Unknown" if the
            // stored lookup gives null.
            this["app_id"] = Coordinator.getAppId() ?: Utility.getSharedPreferences(context).getString("appId", "") ?: "Unknown"
            this["app_version"] = appVersionName
            this["target_sdk_version"] = appTargetSdkVersion
            this["minevel_id"] = Utility.getMinevelId(context)
            this["session_id"] = sessionId
            this["sdk_version"] = preferenceRepository.sdkVersion
            this["sdk_type"] = preferenceRepository.sdkType
            // system
            this["model"] = "${Build.MANUFACTURER} ${Build.MODEL}"
            this["os_version"] = "${Build.VERSION.SDK_INT}"
            // Example: "en_US" becomes "en-US".
            this["language"] = Locale.getDefault().toString().replace("_", "-")
            // build info
            this["build_flavor"] = MinevelSdk.flavor
            this["build_type"] = BuildConfig.BUILD_TYPE
            this["build_number"] = appVersionCode
        }
    }

    /**
     * Does nothing when aggregation is 0. Otherwise it cancels the previous alarm and sets one
     * wake-up alarm. AlarmManager.set is inexact from API 19 on, so delivery may come later than
     * timeInMillis.
     */
    private fun arrangeSyncAlarm(context: Context, timeInMillis: Long) {
        val preferenceRepository = PreferenceRepository(context)
        val interval = (preferenceRepository.analytics?.airis?.aggregation ?: 0L) * 1000L

        if (interval == 0L) {
            return
        }

        // Cancelling first keeps at most one sync alarm pending.
        cancelSyncAlarm(context)
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.run {
            MinevelLogger.Loggers.d("arrange sync alarm: %d", timeInMillis)
            val alarmIntent = getSyncAlarmPendingIntent(context)
            set(AlarmManager.RTC_WAKEUP, timeInMillis, alarmIntent)
        }
    }

    /**
     * Uses the same zero-interval guard as arrangeSyncAlarm, so with aggregation 0 an alarm set
     * earlier is not cancelled here.
     */
    private fun cancelSyncAlarm(context: Context) {
        val preferenceRepository = PreferenceRepository(context)
        val interval = (preferenceRepository.analytics?.airis?.aggregation ?: 0L) * 1000L

        if (interval == 0L) {
            return
        }

        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.run {
            val alarmIntent = getSyncAlarmPendingIntent(context)
            cancel(alarmIntent)
        }
    }

    /**
     * The explicit component and package keep the broadcast inside this app. FLAG_IMMUTABLE is
     * required for targets of API 31 and above, and FLAG_UPDATE_CURRENT reuses the existing
     * PendingIntent.
     */
    private fun getSyncAlarmPendingIntent(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_SESSION_SYNC_TIMEOUT).apply {
                setPackage(context.packageName)
                component = ComponentName(context, SessionTrackReceiver::class.java)
            }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Receives the sync alarm and moves the work onto the worker thread. It calls trackSession
     * without force, so the cool-down still applies, and each run schedules the next alarm.
     */
    class SessionTrackReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) return
            execute {
                MinevelLogger.Loggers.d("onReceive: %s", intent)
                // track the session since the timeout
                trackSession(context)
            }
        }
    }

    /**
     * Runs the block inline when already on the worker thread, which keeps nested calls in order.
     * Otherwise it posts the block. Exceptions are logged and swallowed so that one failing block
     * cannot stop the worker looper.
     */
    private fun execute(block: () -> Unit) {
        val executable = {
            try {
                block()
            } catch (e: Throwable) {
                MinevelLogger.Loggers.d(e, "execute failed")
            }
        }
        if (Looper.myLooper() == workerThread.looper) {
            executable()
        } else {
            workerHandler.post { executable() }
        }
    }
}
