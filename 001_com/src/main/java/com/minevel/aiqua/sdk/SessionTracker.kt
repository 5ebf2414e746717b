/*
 * SessionTracker counts app sessions in shared preferences and posts that count as a "sessions"
 * JSON event to the configured analytics URL, then re-arms a wake-up alarm for the next attempt.
 * Foreground, background, flush and alarm callbacks all go through one HandlerThread, so the
 * mutable fields are only changed on that thread. Returning to the foreground after more than 30
 * minutes starts a new session id, increments the stored count and calls trackSession, which
 * resets the count after a 2xx reply. Fatal errors are turned into an event body and stored, and
 * sendPending posts stored crash payloads later on the IO dispatcher.
 */
package com.minevel.aiqua.sdk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.collection.ArrayMap
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.internal.MinevelCore
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object SessionTracker {

    private const val ACTION_SESSION_SYNC_TIMEOUT =
        "com.minevel.aiqua.sdk.SessionTracker.ACTION_SESSION_SYNC_TIMEOUT"
    private const val PK_SESSION_COUNT = "sessionCount"
    private const val PK_SESSION_TRACK_TIMESTAMP = "lastTrackSessionTimestamp"

    /**
     * Fired by the sync alarm and addressed by explicit component from createSyncPendingIntent.
     */
    class SessionTrackReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) return

            // onReceive runs on the main thread, so the tracking work, including the network post,
            // is moved to the worker thread.
            SessionTracker.runOnWorkerThread { dispatchReceive(intent, context) }
        }

        private fun dispatchReceive(intent: Intent?, context: Context) {
            Loggers.d("onReceive: %s", intent)
            // Passing false keeps the cooldown check, so an alarm that fires early only
            // reschedules itself.
            SessionTracker.trackSession(context, false)
        }
    }


    /**
     * Started as soon as the object is first used, and never quit, so the handler always has a
     * live looper.
     */
    private val workerThread = HandlerThread(javaClass.simpleName).apply { start() }
    private val handler = Handler(workerThread.looper)

    /**
     * Zero until the first onBackground and reset by onForeground, so a foreground with no
     * background recorded since always counts as a new session.
     */
    private var backgroundTimestamp = 0L
    private var buildNumber = 0L

    /**
     * Stays empty until the first new-session foreground, so events sent before that carry an
     * empty session_id.
     */
    var sessionId: String = ""
        private set
    var targetSdkVersion = 0
        private set
    var appVersion: String = ""
        private set

    private fun trackSession(context: Context, ignoreInterval: Boolean) {
        loadPackageInfo(context)
        val analytics = SdkPreferences(context).analyticsConfig?.settings
        // Both host and url must be set, otherwise nothing is counted, posted or scheduled.
        if (analytics?.host.isNullOrEmpty() || analytics?.url.isNullOrEmpty()) {
            Loggers.d("track session but no analytics")
            return
        }
        // For example, intervalSeconds 300 gives 300000 ms; a missing value gives 0, which
        // disables the cooldown and the alarm.
        val interval = (analytics?.intervalSeconds ?: 0L) * 1000L

        val preferences = getPreferences(context, "SessionTracker")
        val count = preferences.getInt(PK_SESSION_COUNT, 0)
        // With no sessions to report no event is sent; the alarm still keeps the periodic check
        // alive.
        if (count == 0) {
            Loggers.d("track session but no session count: %d", count)
            scheduleSyncAlarm(context, System.currentTimeMillis() + interval)
            return
        }
        val lastTrackTS = preferences.getLong(PK_SESSION_TRACK_TIMESTAMP, 0L)
        // Cooldown example: last success at T and now T+120000 with a 300000 ms interval, so
        // 120000 < 300000 and the alarm is set for T+300000.
        if (!ignoreInterval && interval != 0L && System.currentTimeMillis() - lastTrackTS < interval) {
            Loggers.d("track session but is cool down: %d", count)
            // Restore session count and schedule alarm
            preferences.edit().putInt(PK_SESSION_COUNT, count).commit()
            scheduleSyncAlarm(context, lastTrackTS + interval)
            return
        }

        // If the body cannot be built, the stored count is left as it is and only the alarm below
        // is set.
        val postBody = createEventBody(context, "sessions", mapOf("count" to count))
        if (postBody != null) {
            // Only a 2xx reply clears the count; a failed post keeps it, so the sessions are
            // reported on a later attempt.
            if (postEvent(context, postBody)) {
                Loggers.d("track session success: %d", count)
                preferences.edit()
                    .putLong(PK_SESSION_TRACK_TIMESTAMP, System.currentTimeMillis())
                    .putInt(PK_SESSION_COUNT, 0)
                    .commit()
            } else {
                Loggers.d("track session failed: %d", count)
                // Restore session count
                preferences.edit().putInt(PK_SESSION_COUNT, count).commit()
            }
        }

        // Schedule an alarm for the next sync timeout
        scheduleSyncAlarm(context, System.currentTimeMillis() + interval)
    }

    /**
     * Adds "host" to the given body before writing it, so the caller's object is changed. Returns
     * true only for a 2xx response; any thrown error gives false, and the connection is always
     * closed in finally.
     */
    private fun postEvent(context: Context, postBody: JSONObject): Boolean {
        var urlConnection: HttpURLConnection? = null
        return try {
            val eventName = postBody.optString("event", "no event name")
            // Missing settings, host or url make the post fail quietly with false.
            val analytics = SdkPreferences(context).analyticsConfig?.settings ?: return false
            val host = analytics.host ?: return false
            val postURL = analytics.url ?: return false
            Loggers.d("track event: %s", eventName)
            val connection = URL(postURL).openConnection() as HttpURLConnection
            urlConnection = connection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 30000
                useCaches = false
                doOutput = true
                doInput = false
            }
            connection.addRequestProperty("content-type", "application/json")
            connection.connect()
            connection.outputStream.use { os ->
                postBody.put("host", host)
                os.write(postBody.toString().toByteArray())
            }
            val responseCode = connection.responseCode
            Loggers.d("track event response: %s, %d", eventName, responseCode)
            responseCode in 200..299
        } catch (t: Throwable) {
            Loggers.d(t, "track event failed: %s", postBody)
            false
        } finally {
            urlConnection?.disconnect()
        }
    }

    /**
     * Common parameters and the event properties are both written with a "ce_" prefix, and
     * properties go in after, so a property with the same key replaces the common one. Any error
     * while building returns null instead of throwing.
     */
    private fun createEventBody(
        context: Context,
        event: String,
        properties: Map<String, Any>?
    ): JSONObject? {
        return runCatching {
            val body = JSONObject().apply {
                put("event", event)
                put("cookie", context.minevelId)
                put("os", "Android ${Build.VERSION.RELEASE}")
                put("app", "android")
                put("timestamp", System.currentTimeMillis())
            }
            buildCommonParams(context).forEach { (key, value) ->
                body.put("ce_$key", value)
            }
            properties?.forEach { (key, value) ->
                body.put("ce_$key", value)
            }
            body
        }.onFailure {
            Loggers.d(it, "create event body failed")
        }.getOrNull()
    }

    private fun buildCommonParams(context: Context): Map<String, Any> {
        loadPackageInfo(context)
        val preferences = SdkPreferences(context)
        val params = ArrayMap<String, Any>()
        // Falls back from the tracker's app id to the stored "appId", and to "Unknown" only if
        // that read gives null.
        val appId = EventTracker.getAppId() ?: getDefaultPreferences(context).getString("appId", "") ?: "Unknown"
        params["identifier"] = context.packageName
        params["app_id"] = appId
        params["app_version"] = appVersion
        params["target_sdk_version"] = targetSdkVersion
        params["minevel_id"] = context.minevelId
        params["session_id"] = sessionId
        params["sdk_version"] = preferences.sdkSubVersion
        params["sdk_type"] = preferences.sdkSubType
        params["model"] = "${Build.MANUFACTURER} ${Build.MODEL}"
        params["os_version"] = Build.VERSION.SDK_INT.toString()
        // Turns a locale string such as "en_US" into "en-US".
        params["language"] = Locale.getDefault().toString().replace("_", "-")
        params["build_flavor"] = MinevelCore.flavor
        params["build_type"] = "release"
        params["build_number"] = buildNumber
        return params
    }


    /**
     * An interval of 0 means syncing is turned off, so no alarm is set.
     */
    private fun scheduleSyncAlarm(context: Context, triggerAtMillis: Long) {
        val analytics = SdkPreferences(context).analyticsConfig?.settings
        val interval = (analytics?.intervalSeconds ?: 0L) * 1000L
        if (interval == 0L) {
            return
        }
        // Cancelling first leaves at most one pending sync alarm from this tracker.
        cancelSyncAlarm(context)
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let { alarmManager ->
            Loggers.d("arrange sync alarm: %d", triggerAtMillis)
            // RTC_WAKEUP uses wall-clock time and can wake the device; set() is inexact on newer
            // platform versions, so delivery may come late.
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                createSyncPendingIntent(context)
            )
        }
    }

    private fun cancelSyncAlarm(context: Context) {
        val analytics = SdkPreferences(context).analyticsConfig?.settings
        val interval = (analytics?.intervalSeconds ?: 0L) * 1000L
        if (interval == 0L) {
            return
        }
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(
            createSyncPendingIntent(
                context
            )
        )
    }

    /**
     * Request code 0 and the same explicit intent give the same PendingIntent each time, which
     * lets cancel match what set registered; FLAG_IMMUTABLE is required for PendingIntents on
     * newer platform versions.
     */
    private fun createSyncPendingIntent(context: Context): PendingIntent {
        val intent = Intent(ACTION_SESSION_SYNC_TIMEOUT).apply {
            setPackage(context.packageName)
            component = ComponentName(context, SessionTrackReceiver::class.java)
        }
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun runOnWorkerThread(task: Runnable) {
        // Running inline when already on the worker thread keeps nested calls in order instead of
        // queuing them behind later work.
        if (Looper.myLooper() == workerThread.looper) {
            runSafely(task)
        } else {
            handler.post { runSafely(task) }
        }
    }

    fun sendPending(context: Context) {
        runOnWorkerThread {
            // Send rollbar pending if needed
            val preferences = SdkPreferences(context)
            // The stored payload is cleared only after a successful send, so a failure leaves it
            // for the next sendPending call.
            preferences.rollbarUncaughtException?.let { exception ->
                CoroutineScope(Dispatchers.IO).launch {
                    // For uncaught exception, we need to clear it if it's sent successfully
                    if (CrashReporter.sendItem(context, exception)) {
                        preferences.rollbarUncaughtException = null
                    }
                }
            }

            // Send airis pending if needed
            preferences.airisUncaughtException?.let { exception ->
                CoroutineScope(Dispatchers.IO).launch {
                    // For uncaught exception, we need to clear it if it's sent successfully
                    if (postEvent(context, exception)) {
                        // The crash counter and stored event are reset together once the stored
                        // fatal-error event is accepted.
                        preferences.airisCrashCount = 0
                        preferences.airisUncaughtException = null
                    }
                }
            }
        }
    }

    fun notifyForeground(context: Context) {
        runOnWorkerThread {
            onForeground(context)
        }
    }

    private fun onForeground(context: Context) {
        val now = System.currentTimeMillis()
        // The threshold is 1800000 ms; for example, returning 1200000 ms after going to the
        // background keeps the current session.
        val isNewSession = (now - backgroundTimestamp) > 30L * 60 * 1000
        backgroundTimestamp = 0
        if (isNewSession) {
            // Assign new session id
            sessionId = "${context.minevelId}_${now}"
            val preferences = getPreferences(context, "SessionTracker")
            // Increase session count
            val count = preferences.getInt(PK_SESSION_COUNT, 0) + 1
            preferences.edit().putInt(PK_SESSION_COUNT, count).apply()
            Loggers.d("onForeground (new session): %s, %d", sessionId, count)
            trackSession(context, false)
        } else {
            Loggers.d("onForeground: %s", sessionId)
        }
    }

    fun notifyBackground() {
        runOnWorkerThread(::onBackground)
    }

    private fun onBackground() {
        Loggers.d("onBackground: %s", sessionId)
        backgroundTimestamp = System.currentTimeMillis()
    }

    /**
     * Runs directly on the caller's thread rather than the worker. It only increments the crash
     * count and stores the event body, which may be null, for sendPending to post later.
     */
    fun trackFatalError(context: Context, error: Throwable) {
        val preferences = SdkPreferences(context)
        val crashCount = preferences.airisCrashCount + 1
        preferences.airisCrashCount = crashCount
        val postBody = createEventBody(
            context,
            "fatal_error",
            mapOf(
                "error" to error.javaClass.name + ": " + error.message,
                "count" to crashCount
            )
        )
        Loggers.d("onFatalError: %s, %s", error.message, postBody)
        preferences.airisUncaughtException = postBody
    }

    fun requestFlush(context: Context) {
        runOnWorkerThread { flush(context) }
    }

    /**
     * Ignores the cooldown, though a stored count of zero still sends nothing.
     */
    private fun flush(context: Context) {
        Loggers.d("flush")
        trackSession(context, true)
    }

    private fun runSafely(task: Runnable) {
        // Catching every failure here keeps one failing task from ending the worker thread.
        kotlin.runCatching { task.run() }.onFailure { throwable ->
            Loggers.d(throwable, "execute failed")
        }
    }

    fun loadPackageInfo(context: Context) {
        // A non-empty appVersion marks the package info as loaded; after a failed lookup it stays
        // empty, so the lookup is tried again on the next call.
        if (appVersion.isNotEmpty()) return
        runCatching {
            val packageInfo: PackageInfo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                packageInfo =
                    context.packageManager.getPackageInfo(context.packageName, 0)
            }
            targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion
            appVersion = packageInfo.versionName
            // longVersionCode exists only from API 28; older devices use the int versionCode.
            buildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
            Loggers.d(
                "prepare (target sdk and app version): %d, %s, %d",
                targetSdkVersion,
                appVersion,
                buildNumber
            )
        }.onFailure {
            Loggers.d(it, "failed to get package info")
        }
    }
}
