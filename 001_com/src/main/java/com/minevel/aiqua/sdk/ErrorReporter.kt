/*
 * Turns Throwables into JSON error-item payloads for a Rollbar-style endpoint and either posts
 * them or keeps them in preferences. Non-fatal errors are built and sent on a background IO
 * coroutine. Fatal errors are built on the calling thread and stored in SdkPreferences without any
 * network call. buildBody assembles the payload: appendTraceChain walks suppressed and cause
 * throwables, and buildTrace turns each one into frames. sendItem does the HTTP POST and reports
 * whether the server accepted the item.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.os.Build
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.internal.MinevelCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object ErrorReporter {

    /**
     * Each constant's value string is what buildBody writes into the payload's "level" field.
     */
    enum class Level(val value: String) {
        Critical("critical"),
        Error("error"),
        Warning("warning"),
        Info("info"),
        Debug("debug")
    }

    fun reportNonFatal(context: Context, error: Throwable) {
        // Fire-and-forget: the caller returns at once, and the Boolean result of sendItem is
        // dropped, so a failed send is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            Loggers.d(error, "non-fatal error")

            sendItem(context, buildBody(context = context, level = Level.Warning, error = error, title = null, message = null))
        }
    }

    fun reportFatal(context: Context, error: Throwable) {
        // Built synchronously rather than on a coroutine, so the payload is complete before this
        // method returns, and it is tagged Error where non-fatal reports use Warning.
        val body = buildBody(context = context, level = Level.Error, error = error, title = null, message = null)
        Loggers.d("onFatalError: %s, %s", error.message, body)
        val preferenceRepository = SdkPreferences(context)
        // Persisted instead of sent, so no network request happens on the path that reports a
        // fatal error.
        preferenceRepository.rollbarUncaughtException = body
    }

    /**
     * Blocking network call that returns true only for an HTTP 2xx response; callers must keep it
     * off the main thread, as reportNonFatal does.
     */
    fun sendItem(context: Context, body: JSONObject): Boolean {
        var connection: HttpURLConnection? = null
        try {
            val preferenceRepository = SdkPreferences(context)
            // A configured analytics endpoint takes precedence, and the built-in item URL is used
            // only when the config, its endpoint or its url is null.
            val rollbarEndpoint = preferenceRepository.analyticsConfig?.endpoint?.url ?: "https://api.rollbar.com/api/1/item/"

            val url = URL(rollbarEndpoint)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.useCaches = false
            connection.doOutput = true
            connection.doInput = true
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            connection.addRequestProperty("accept", "application/json")
            connection.addRequestProperty("content-type", "application/json")
            connection.addRequestProperty("X-Rollbar-Access-Token", "YOUR_ROLLBAR_ACCESS_TOKEN")
            connection.connect()

            // The whole body is written and flushed before responseCode is read, because reading
            // the code is what waits for the server's reply.
            connection.outputStream.use { os ->
                os.write(body.toString().toByteArray())
                os.flush()
            }

            Loggers.d("create item: %d, %s", connection.responseCode, connection.responseMessage)
            val success = connection.responseCode in 200..299

            return success
        } catch (t: Throwable) {
            Loggers.d(t, "create item failed")
            return false
        } finally {
            // Runs on both success and failure, so the connection is released even when writing
            // the body throws.
            connection?.disconnect()
        }
    }

    // Builds a Rollbar item payload for the given error or message
    private fun buildBody(context: Context, level: Level, error: Throwable?, title: String?, message: String?): JSONObject {
        return try {
            val preferenceRepository = SdkPreferences(context)
            val body = JSONObject()
            if (error != null) {
                // A lone exception goes under "trace", while anything with a cause becomes a
                // flattened "trace_chain" array; error, message and neither are mutually
                // exclusive, and "(EMPTY)" fills the body only when both are null.
                if (error.cause == null) {
                    body.put("trace", buildTrace(error, null))
                } else {
                    val traceChain = appendTraceChain(error, JSONArray(), null)
                    body.put("trace_chain", traceChain)
                }
            } else if (message != null) {
                body.put("message", JSONObject().put("body", message))
            } else {
                body.put("message", JSONObject().put("body", "(EMPTY)"))
            }

            val data = JSONObject()
                .put("environment", MinevelCore.environment)
                .put("body", body)
                .put("level", level.value)
                .put("timestamp", System.currentTimeMillis() / 1000)
                .put("code_version", SdkUtils.getSdkVersion())
                .put("platform", "android")
                .put("language", "java")
                .put("person", JSONObject().put("id", SdkUtils.getUserId(context)))

            val customData = JSONObject()
                .put("app_id", EventTracker.getAppId())
                .put("user_id", SdkUtils.getUserId(context))
                .put("session_id", SessionTracker.sessionId)
                .put("sdk_version", SdkUtils.getSdkVersion())
                .put("aiq_sdk_sub_type", preferenceRepository.sdkSubType)
                .put("aiq_sdk_sub_version", preferenceRepository.sdkSubVersion)
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("os_version", Build.VERSION.SDK_INT.toString())
                .put("target_sdk_version", SessionTracker.targetSdkVersion)
                .put("app_version", SessionTracker.appVersion)
                .put("identifier", context.packageName)
                .put("build_type", "release")
                .put("build_number", Build.VERSION.RELEASE)

            // The full text stack trace is added next to the structured frames, so the custom data
            // can be read on its own.
            if (error != null) {
                customData.put("stack_trace", error.stackTraceToString())
            }
            data.put("custom", customData)
            if (title != null) data.put("title", title)

            return JSONObject().put("data", data)
        } catch (t: Throwable) {
            Loggers.d(t, "get body failed")
            return JSONObject()
        }
    }

    /**
     * Walks depth-first and appends to the shared array in pre-order: the throwable, then each of
     * its suppressed throwables, then its cause. For A caused by B, where A also suppresses S, the
     * result is [A, "Suppressed: S", "Caused by: B"].
     */
    private fun appendTraceChain(chainedThrowable: Throwable, traceChain: JSONArray, errorClassPrefix: String?): JSONArray {
        val trace = buildTrace(chainedThrowable, errorClassPrefix)
        traceChain.put(trace)
        chainedThrowable.suppressed.forEach { suppressedThrowable ->
            appendTraceChain(suppressedThrowable, traceChain, "Suppressed")
        }
        chainedThrowable.cause?.let { cause ->
            appendTraceChain(cause, traceChain, "Caused by")
        }
        return traceChain
    }

    private fun buildTrace(throwable: Throwable, errorClassPrefix: String?): JSONObject {
        val frames = JSONArray()
        // Reversed so the outermost call comes first and the throwing frame comes last in
        // "frames".
        for (frame in throwable.stackTrace.reversed()) {
            val stackFrame = JSONObject()
            stackFrame.put("filename", frame.fileName)
            // Non-positive line numbers, which mark an unknown line or a native frame, leave
            // "lineno" out.
            if (frame.lineNumber > 0) stackFrame.put("lineno", frame.lineNumber)
            stackFrame.put("class_name", frame.className ?: "(Unknown Class)")
            if (frame.isNativeMethod) {
                stackFrame.put("method", "(Native Method)")
            } else {
                stackFrame.put("method", frame.methodName ?: "(Unknown Method)")
            }
            frames.put(stackFrame)
        }
        // For example, a cause of type java.io.IOException is labelled "Caused by:
        // java.io.IOException".
        val errorClass = if (errorClassPrefix == null) throwable.javaClass.name else "$errorClassPrefix: ${throwable.javaClass.name}"
        return JSONObject().put("frames", frames).put("exception", JSONObject().put("class", errorClass).put("message", throwable.message))
    }
}
