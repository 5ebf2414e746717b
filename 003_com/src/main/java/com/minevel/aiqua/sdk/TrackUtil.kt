/*
 * Reports SDK errors and tracked messages to Rollbar as JSON items. Each reporting entry point
 * picks a severity, builds a payload with createItemBody and posts it with createItem on a new IO
 * coroutine. onFatalError instead builds the payload on the calling thread and stores it in
 * PreferenceRepository. createItemBody sends a throwable as a single trace or, when it has a
 * cause, as a chain of traces; without a throwable it sends a message body.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.os.Build

import androidx.annotation.WorkerThread

import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.internal.MinevelSdk
import com.syleza.qg.BuildConfig

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

internal object TrackUtil {
    private val DEFAULT_AIQ_ROLLBAR_URL = "https://api.rollbar.com/api/1/item/"

    /**
     * Each value is the lowercase string written into the payload's level field.
     */
    enum class Level(val value: String) {
        Critical("critical"),
        Error("error"),
        Warning("warning"),
        Info("info"),
        Debug("debug")
    }

    /**
     * Reports at Error level and returns before the request is sent, so callers never see
     * createItem's result.
     */
    fun fatalError(context: Context, error: Throwable) {
        CoroutineScope(Dispatchers.IO).launch {
            Loggers.d(error, "fatal error")
            createItem(context, createItemBody(context, Level.Error, error, null, null))
        }
    }

    /**
     * Same flow as fatalError, but at Warning level.
     */
    fun nonFatalError(context: Context, error: Throwable) {
        CoroutineScope(Dispatchers.IO).launch {
            Loggers.d(error, "non-fatal error")
            createItem(context, createItemBody(context, Level.Warning, error, null, null))
        }
    }

    /**
     * Same flow as fatalError, but at Critical level.
     */
    fun wtfError(context: Context, error: Throwable) {
        CoroutineScope(Dispatchers.IO).launch {
            Loggers.d(error, "wtf error")
            createItem(context, createItemBody(context, Level.Critical, error, null, null))
        }
    }

    /**
     * Sends no throwable, so the body carries the message, and the title goes into data.title.
     */
    fun track(context: Context, level: Level, title: String, message: String) {
        CoroutineScope(Dispatchers.IO).launch {
            Loggers.d("track: %s, %s, %s", level, title, message)
            createItem(context, createItemBody(context, level, null, title, message))
        }
    }

    /**
     * Runs on the caller's thread with no network call; the built payload is only saved to
     * rollbarUncaughtException.
     */
    fun onFatalError(context: Context, error: Throwable) {
        val body = createItemBody(context, Level.Error, error, null, null)
        Loggers.d("onFatalError: %s, %s", error.message, body)
        PreferenceRepository(context).rollbarUncaughtException = body
    }

    /**
     * Blocks on network I/O. Returns true only for a 2xx response; any Throwable, including
     * connection or write failures, is logged and yields false.
     */
    @WorkerThread
    fun createItem(context: Context, body: JSONObject): Boolean {
        var conn: HttpURLConnection? = null
        try {
            val analytics = PreferenceRepository(context).analytics
            // Uses the stored endpoint only when both analytics and its rollbar.api are present;
            // otherwise it uses the default.
            val url = analytics?.rollbar?.api ?: DEFAULT_AIQ_ROLLBAR_URL

            conn = URL(url).openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                useCaches = false
                doOutput = true
                doInput = true
                connectTimeout = 5000
                // Connecting may take at most 5 s and each read at most 10 s.
                readTimeout = 10 * 1000
                addRequestProperty("accept", "application/json")
                addRequestProperty("content-type", "application/json")
                addRequestProperty("X-Rollbar-Access-Token", "YOUR_ROLLBAR_ACCESS_TOKEN")
            }
            conn.connect()
            conn.outputStream.use { os ->
                if (BuildConfig.DEBUG) {
                    Loggers.d("track body: %s", body)
                }
                // The JSON is sent as UTF-8 bytes, and use closes the stream even if the write
                // throws.
                os.write(body.toString().toByteArray(charset("UTF-8")))
                os.flush()
            }

            // Reading responseCode waits for the server's reply.
            val responseCode = conn.responseCode
            val responseMessage = conn.responseMessage
            Loggers.d("create item: %d, %s", responseCode, responseMessage)

            // For example, 201 returns true, while 300 or 404 returns false.
            return (200 <= conn.responseCode && conn.responseCode < 300)
        } catch (e: Throwable) {
            Loggers.d(e, "create item failed")
        } finally {
            // Runs on both success and failure, releasing the connection.
            conn?.disconnect()
        }
        return false
    }

    internal fun createItemBody(
        context: Context,
        level: Level,
        error: Throwable?,
        title: String?,
        message: String?,
    ): JSONObject {
        // Any failure while building returns an empty JSONObject, which createItem would still
        // post.
        return try {
            val preferenceRepository = PreferenceRepository(context)

            val body = JSONObject()
            // A throwable with no cause goes out as one trace even if it has suppressed
            // throwables; only a throwable with a cause takes the chain path.
            if (error != null) {
                if (error.cause == null) {
                    body.put("trace", convertTrace(error))
                } else {
                    body.put("trace_chain", convertTraceChain(error))
                }
            } else {
                // A missing message is sent as "(EMPTY)" so the body is never without content.
                if (message != null)
                    body.put("message", JSONObject().put("body", message))
                else
                    body.put("message", JSONObject().put("body", "(EMPTY)"))
            }
            // Carries app, user, session and device context alongside the error.
            val custom = JSONObject()
                .put("app_id", Coordinator.getAppId())
                .put("user_id", Utility.getMinevelId(context))
                .put("session_id", SessionTracker.sessionId)
                .put("sdk_version", Utility.getNativeSdkVersion())
                .put("aiq_sdk_sub_type", preferenceRepository.sdkType)
                .put("aiq_sdk_sub_version", preferenceRepository.sdkVersion)
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("os_version", Build.VERSION.SDK_INT.toString())
                .put("target_sdk_version", SessionTracker.appTargetSdkVersion)
                .put("app_version", SessionTracker.appVersionName)
                .put("identifier", context.packageName)
                .put("build_type", BuildConfig.BUILD_TYPE)
                .put("build_number", Build.VERSION.RELEASE)
            if (error != null) {
                custom.put("stack_trace", error.stackTraceToString())
            }
            // The timestamp is whole seconds, so 12345 ms becomes 12.
            val json = JSONObject()
                .put("environment", MinevelSdk.flavor)
                .put("body", body)
                .put("level", level.value)
                .put("timestamp", System.currentTimeMillis() / 1000)
                .put("code_version", Utility.getNativeSdkVersion())
                .put("platform", "android")
                .put("language", "java")
                .put("person", JSONObject().put("id", Utility.getMinevelId(context)))
                .put("custom", custom)
            if (title != null) {
                json.put("title", title)
            }
            // The item is nested under "data" in the posted object.
            JSONObject().put("data", json)
        } catch (e: Throwable) {
            Loggers.d(e, "get body failed")
            JSONObject()
        }
    }

    /**
     * Appends to one shared array depth-first: the throwable itself, then each suppressed
     * throwable with its own subtree, then its cause. For example, A with suppressed S and cause B
     * yields [A, "Suppressed: S", "Caused by: B"].
     */
    private fun convertTraceChain(
        error: Throwable,
        traceChain: JSONArray = JSONArray(),
        errorClassPrefix: String? = null
    ): JSONArray {
        traceChain.put(convertTrace(error, errorClassPrefix))
        error.suppressed.forEach { t -> convertTraceChain(t, traceChain, "Suppressed") }
        error.cause?.let { t -> convertTraceChain(t, traceChain, "Caused by") }
        return traceChain
    }

    private fun convertTrace(error: Throwable, errorClassPrefix: String? = null): JSONObject {
        val frames = JSONArray()
        // The stack is reversed, so the outermost call comes first and the throwing frame comes
        // last.
        error.stackTrace.reversed().forEach { element ->
            val frame = JSONObject()
            frame.put("filename", element.fileName)
            // Line numbers of zero or below mean unknown or native and are left out.
            if (element.lineNumber > 0) {
                frame.put("lineno", element.lineNumber)
            }
            frame.put("class_name", element.className ?: "(Unknown Class)")
            if (element.isNativeMethod) {
                frame.put("method", "(Native Method)")
            } else {
                frame.put("method", element.methodName ?: "(Unknown Method)")
            }
            frames.put(frame)
        }
        return JSONObject()
            .put("frames", frames)
            .put(
                "exception", JSONObject()
                    .put(
                        "class",
                        if (errorClassPrefix == null) error.javaClass.name else "$errorClassPrefix: ${error.javaClass.name}"
                    )
                    .put("message", error.message)
            )
    }
}
