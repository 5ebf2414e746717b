/*
 * Tracks app sessions and sends analytics events as JSON POSTs to an endpoint taken from the
 * stored analytics config. The public entry points and the alarm receiver go through dispatch, so
 * their work runs one task at a time on a private HandlerThread, and that thread is the one that
 * reads and writes backgroundedAt and sessionId. A foreground after a long enough background
 * starts a new session and raises a persisted unsent-session count. trackSession reports that
 * count as a "sessions" event, subject to an aggregation cooldown, and sets an alarm whose
 * broadcast calls it again. onFatalError runs on the caller's thread and stores a fatal_error
 * event that uploadPendingData sends later.
 */
package com.minevel.aiqua.sdk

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
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.internal.InternalSdkManager
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal object SessionTracker {
    /**
     * Started when the object is first used. All dispatched work runs in order on this thread's
     * looper.
     */
    private val thread: HandlerThread = HandlerThread(this::class.java.simpleName).apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * Zero means no background time is recorded. On the first foreground, now minus 0 is far above
     * the 30-minute limit, so the first foreground always starts a session.
     */
    private var backgroundedAt: Long = 0
    /**
     * Stays empty until the first doForeground, so events built before then carry an empty
     * session_id.
     */
    var sessionId: String = ""
        private set

    var targetSdkVersion: Int = 0
        private set
    var appVersion: String = ""
        private set
    private var appVersionCode: Long = 0

    /**
     * Work already on the tracker thread runs inline instead of being posted. A nested call
     * therefore runs in place rather than being queued behind later tasks.
     */
    private fun dispatch(runnable: Runnable) {
        if (Looper.myLooper() === thread.looper) {
            runSafely(runnable)
        } else {
            handler.post { runSafely(runnable) }
        }
    }

    /**
     * Catches every Throwable and only logs it, so one failing task does not end the HandlerThread
     * and block the tasks queued after it.
     */
    private fun runSafely(runnable: Runnable) {
        try {
            runnable.run()
        } catch (err: Throwable) {
            Loggers.d(err, "execute failed")
        }
    }

    /**
     * Only 2xx counts as success. For example, 204 gives true, while 301 and 500 give false.
     */
    private fun HttpURLConnection.isSuccess(responseCode: Int): Boolean {
        return responseCode in 200..299
    }

    /**
     * Blocks until the request finishes. It returns false when domain or api is missing, when the
     * response is not 2xx, or when anything throws, and the connection is always closed in
     * finally. The caller's postBody gains a "host" entry as a side effect.
     */
    private fun postEvent(context: Context, postBody: JSONObject): Boolean {
        var conn: HttpURLConnection? = null
        var apiName = "no event name"
        try {
            apiName = postBody.optString("event", apiName)
            val analytics = PreferenceStore(context).analytics
            val airis = analytics?.airis
            val domain = airis?.domain ?: return false
            // api is used as the full request URL, and domain is sent only as the body's host
            // value.
            val api = airis?.api ?: return false

            val url = URL(api)
            Loggers.d("track event: %s", apiName)
            conn = url.openConnection() as HttpURLConnection
            conn.run {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 30000
                useCaches = false
                doOutput = true
                doInput = false
                addRequestProperty("content-type", "application/json")
                connect()
            }
            // The host field is added after connect(), just before the body is serialized, so the
            // value is written into the same JSONObject the caller holds.
            conn.outputStream.use { out ->
                postBody.put("host", domain)
                val utf8Bytes = postBody.toString().toByteArray(StandardCharsets.UTF_8)
                out.write(utf8Bytes)
            }

            // Reading responseCode waits for the server's reply after the body is sent. Only the
            // status is used, never the response body.
            val responseCode = conn.responseCode
            val success = conn.isSuccess(responseCode)
            Loggers.d("track event response: %s, %d", apiName, responseCode)
            return success
        } catch (err: Throwable) {
            Loggers.d(err, "track event failed: %s", postBody)
            return false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Builds the body in three steps: fixed top-level fields, then base params, then caller
     * properties. Every param key gets a "ce_" prefix. Because properties come last, a property
     * named "session_id" would replace ce_session_id. If anything throws, the result is null and
     * callers skip or store that null.
     */
    private fun createEventBody(
        context: Context,
        eventName: String,
        properties: Map<*, *>?
    ): JSONObject? {
        try {
            val postBody = JSONObject().apply {
                put("event", eventName)
                put("cookie", AiquaSdk.getMinevelId(context))
                put("os", "Android ${Build.VERSION.RELEASE}")
                put("app", "android")
                put("timestamp", System.currentTimeMillis())
                buildBaseParams(context).forEach {
                    put("ce_${it.key}", it.value)
                }
                properties?.forEach {
                    put("ce_${it.key}", it.value)
                }
            }
            return postBody
        } catch (err: Throwable) {
            Loggers.d(err, "create event body failed")
            return null
        }
    }

    /**
     * Runs the package lookup only while appVersion is empty. If versionName is null, appVersion
     * stays "", so the lookup repeats on every call.
     */
    fun loadPackageInfo(context: Context) {
        if (appVersion.isEmpty()) {
            try {
                // API 33 and later use the PackageInfoFlags overload, while older releases use the
                // int-flags one.
                val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
                // The value becomes -1 when applicationInfo is missing, so receivers can tell it
                // apart from a real target SDK.
                targetSdkVersion = pkgInfo.applicationInfo?.targetSdkVersion ?: -1
                appVersion = pkgInfo.versionName ?: ""
                appVersionCode =
                    run {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            pkgInfo.longVersionCode
                        } else {
                            pkgInfo.versionCode.toLong()
                        }
                    }
                Loggers.d(
                    "prepare (target sdk and app version): %d, %s, %d",
                    targetSdkVersion,
                    appVersion,
                    appVersionCode
                )
            } catch (err: Throwable) {
                Loggers.d(err, "failed to get package info")
            }
        }
    }

    /**
     * Calls loadPackageInfo first so the version fields below are filled before they are read.
     */
    private fun buildBaseParams(context: Context): Map<String, Any> {
        loadPackageInfo(context)
        return ArrayMap<String, Any>().apply {
            put("identifier", context.packageName)
            put(
                "app_id",
                SdkCoordinator.appId ?: AiquaSdk.getSdkPreferences(context).getString("appId", "") ?: "Unknown"
            )
            put("app_version", appVersion)
            put("target_sdk_version", targetSdkVersion)
            put("minevel_id", AiquaSdk.getMinevelId(context))
            put("session_id", sessionId)
            put("sdk_version", InternalSdkManager.Companion.sdkVersion)
            put("sdk_type", InternalSdkManager.Companion.sdkType)
            put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("os_version", "${Build.VERSION.SDK_INT}")
            // Locale text such as "en_US" becomes "en-US".
            put("language", "${Locale.getDefault()}".replace("_", "-"))
            put("build_flavor", InternalSdkManager.Companion.flavor)
            put("build_type", "release")
            put("build_number", appVersionCode)

        }
    }

    /**
     * Aggregation is stored in seconds; for example, 300 becomes 300000 ms. A value of zero turns
     * off sync alarms altogether. Any earlier alarm is canceled first, and the PendingIntent
     * matches across calls, so at most one sync alarm is pending at a time.
     */
    private fun scheduleSyncAlarm(context: Context, triggerAtMillis: Long) {
        val store = PreferenceStore(context)
        val agg = (store.analytics?.airis?.aggregation ?: 0L) * 1000L
        if (agg == 0L) {
            return
        }
        cancelSyncAlarm(context)

        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let { alarmManager ->
            Loggers.d("arrange sync alarm: %d", triggerAtMillis)
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                createSyncIntent(context)
            )
        }
    }

    private fun cancelSyncAlarm(context: Context) {
        val store = PreferenceStore(context)
        val agg = (store.analytics?.airis?.aggregation ?: 0L) * 1000L
        if (agg == 0L) {
            return
        }
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let { alarmManager ->
            createSyncIntent(context).also { pendingIntent ->
                alarmManager.cancel(pendingIntent)
            }
        }
    }

    /**
     * The action, package, component and request code 0 are the same on every call. Later calls
     * therefore match the earlier PendingIntent, which lets cancel and FLAG_UPDATE_CURRENT act on
     * it.
     */
    private fun createSyncIntent(context: Context): PendingIntent {
        val intent =
            Intent("com.minevel.aiqua.sdk.SessionTracker.ACTION_SESSION_SYNC_TIMEOUT").apply {
                setPackage(context.packageName)
                component = ComponentName(context, SessionTrackReceiver::class.java)
            }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    /**
     * Each stored payload is sent on its own IO coroutine, not on the tracker thread. A record is
     * cleared only after a successful send, so a failed upload is kept and retried on the next
     * call.
     */
    private fun doUploadPendingData(context: Context) {
        val pref = PreferenceStore(context)
        pref.rollbarUncaughtException?.let { errorData ->
            CoroutineScope(Dispatchers.IO).launch {
                val success = ErrorReporter.send(context, errorData)
                if (success) {
                    pref.setRollbarUncaughtException(null)
                }
            }
        }

        pref.airisUncaughtException?.let { eventBody ->
            CoroutineScope(Dispatchers.IO).launch {
                val success = postEvent(context, eventBody)
                if (success) {
                    pref.setAirisCrashCount(0)
                    pref.setAirisUncaughtException(null)
                }
            }
        }
    }

    private fun doForeground(context: Context) {
        val now = System.currentTimeMillis()

        // A new session starts after more than 30 minutes in the background.
        val newSession = now - backgroundedAt > 1_800_000
        // Cleared on every foreground. So two onForeground calls without an onBackground between
        // them make the second one start a new session.
        backgroundedAt = 0

        if (newSession) {
            // The session id is the Minevel id plus the start time in milliseconds.
            sessionId = "${AiquaSdk.getMinevelId(context)}_$now"
            AiquaSdk.getPreferences(context, "SessionTracker").run {
                // Counts sessions that have not yet been reported. trackSession resets it to 0
                // only after a successful send.
                val sessionCount = getInt("sessionCount", 0) + 1
                edit().putInt("sessionCount", sessionCount).apply()

                Loggers.d(
                    "onForeground (new session): %s, %d",
                    sessionId,
                    sessionCount
                )
                // force is false, so the aggregation cooldown can delay this report.
                trackSession(context, force = false)
            }
        } else {
            Loggers.d("onForeground: %s", sessionId)
        }
    }

    private fun doBackground() {
        Loggers.d("onBackground: %s", sessionId)
        backgroundedAt = System.currentTimeMillis()
    }

    /**
     * Forces a send past the cooldown. With a session count of 0, nothing is still sent.
     */
    private fun doFlush(context: Context) {
        Loggers.d("flush")
        trackSession(context, true)
    }

    /**
     * Needs airis with a non-empty domain and api, or it returns without scheduling anything.
     */
    private fun trackSession(context: Context, force: Boolean) {
        loadPackageInfo(context)
        val analytics = PreferenceStore(context).analytics
        val airis = analytics?.airis
        val domain = airis?.domain
        val api = airis?.api
        if (airis == null || domain.isNullOrEmpty() || api.isNullOrEmpty()) {
            Loggers.d("track session but no analytics")
            return
        }
        val agg = airis.aggregation * 1000L
        AiquaSdk.getPreferences(context, "SessionTracker").run {
            val sessionCount = getInt("sessionCount", 0)
            // With nothing to report, the alarm is still set so the check runs again one
            // aggregation period later.
            if (sessionCount == 0) {
                Loggers.d("track session but no session count: %d", sessionCount)
                scheduleSyncAlarm(context, System.currentTimeMillis() + agg)
                return
            }
            val lastTrackSessionTimestamp = getLong("lastTrackSessionTimestamp", 0)
            // Example: with aggregation at 300 s and the last send at T, a call at T+120000 is
            // within the cooldown. The alarm is then set for T+300000, when the difference reaches
            // the period and the send goes ahead.
            if (!force && agg != 0L) {
                if (System.currentTimeMillis() - lastTrackSessionTimestamp < agg) {
                    Loggers.d("track session but is cool down: %d", sessionCount)
                    edit()
                        .putInt("sessionCount", sessionCount)
                        .commit()
                    scheduleSyncAlarm(context, lastTrackSessionTimestamp + agg)
                    return
                }
            }
            val params = ArrayMap<String, Any?>().apply {
                put("count", sessionCount)
            }
            val postBody = createEventBody(context, "sessions", params)
            if (postBody != null) {
                // On success, the timestamp starts a new cooldown and the count returns to 0. On
                // failure, the count is kept so the next attempt sends the accumulated total.
                if (postEvent(context, postBody)) {
                    Loggers.d("track session success: %d", sessionCount)
                    edit()
                        .putLong("lastTrackSessionTimestamp", System.currentTimeMillis())
                        .putInt("sessionCount", 0)
                        .commit()
                } else {
                    Loggers.d("track session failed: %d", sessionCount)
                    edit()
                        .putInt("sessionCount", sessionCount)
                        .commit()
                }
            }

            // The next alarm is set after every attempt, whether it succeeded or failed, and also
            // when the body could not be built.
            scheduleSyncAlarm(context, System.currentTimeMillis() + agg)
            return
        }
    }

    /**
     * Handles the sync alarm broadcast. onReceive returns once the work is queued, and the queued
     * trackSession runs later on the tracker thread with the cooldown in force.
     */
    internal class SessionTrackReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context ?: return
            dispatch {
                Loggers.d("onReceive: %s", intent)
                trackSession(context, force = false)
            }
        }
    }

    fun uploadPendingData(context: Context) = dispatch {
        doUploadPendingData(context)
    }

    fun onForeground(context: Context) = dispatch {
        doForeground(context)
    }

    fun onBackground() = dispatch {
        doBackground()
    }

    /**
     * Runs on the caller's thread, not through dispatch. It raises the persisted crash count and
     * stores the event for uploadPendingData to send later. A successful upload resets that count
     * to 0.
     */
    fun onFatalError(context: Context, error: Throwable) {
        val pref = PreferenceStore(context)
        val crashCount = pref.airisCrashCount + 1
        pref.setAirisCrashCount(crashCount)
        val props = ArrayMap<String, Any?>().apply {
            // Gives "ClassName: message". A null message appears as the text "null".
            put("error", "${error::class.java.name}: ${error.message}")
            put("count", crashCount)
        }
        val eventBody = createEventBody(context, "fatal_error", props)
        Loggers.d("onFatalError: %s, %s", error.message, eventBody)
        pref.setAirisUncaughtException(eventBody)
    }

    fun flush(context: Context) = dispatch {
        doFlush(context)
    }
}
