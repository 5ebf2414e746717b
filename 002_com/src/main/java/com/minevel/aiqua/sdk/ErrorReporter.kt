/*
 * Builds error-report JSON payloads and posts them to a Rollbar item endpoint. Non-fatal errors
 * are logged, built into a warning-level payload and sent on an IO coroutine. Fatal errors are
 * built into an error-level payload that is stored through PreferenceStore and not sent here.
 * buildPayload nests everything under a top-level "data" key and adds device, app and session
 * fields. It emits a single trace or a trace chain depending on whether the throwable has a cause.
 * send reads the endpoint and a severity-specific access token from stored analytics settings,
 * falls back to the built-in defaults, and reports only whether the HTTP status was 2xx.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.os.Build
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger
import com.minevel.internal.InternalSdkManager
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * @exclude
 */
object ErrorReporter {

    private const val RollbarDefaultEndpoint = "https://api.rollbar.com/api/1/item/"

    // Default token for warning exception
    private const val RollbarDefaultWarningToken = "YOUR_ROLLBAR_WARNING_TOKEN"

    // Default token for error exception
    private const val RollbarDefaultToken = "YOUR_ROLLBAR_TOKEN"

    /**
     * Each value is the lowercase string written to the payload's "level" field. getAccessToken
     * picks the warning token only for Warning.
     */
    enum class Severity(val value: String) {
        Critical("critical"),
        Error("error"),
        Warning("warning"),
        Info("info"),
        Debug("debug"),
    }

    fun reportNonFatal(context: Context, error: Throwable) {
        // send does blocking network I/O, so it runs on the IO dispatcher. The caller returns at
        // once and send's Boolean result is discarded.
        CoroutineScope(Dispatchers.IO).launch {
            MinevelLogger.Loggers.d(error, "non-fatal error")
            val severity = Severity.Warning
            val body = buildPayload(context = context, level = severity, error = error, title = null, message = null)
            send(context, body, severity)
        }
    }

    /**
     * Runs on the caller's thread and makes no network call. The payload is only persisted through
     * setRollbarUncaughtException.
     */
    fun reportFatal(context: Context, error: Throwable) {
        val severity = Severity.Error
        val body = buildPayload(context = context, level = severity, error = error, title = null, message = null)
        MinevelLogger.Loggers.d("onFatalError: %s, %s", error.message, body)
        PreferenceStore(context).setRollbarUncaughtException(body)
    }

    private fun buildPayload(
        context: Context,
        level: Severity,
        error: Throwable?,
        title: String?,
        message: String?,
    ): JSONObject {
        // Any exception while assembling fields is logged and an empty JSONObject is returned, so
        // callers always get a non-null object.
        try {
            val data = JSONObject()

            // The timestamp is whole seconds (milliseconds / 1000). code_version and
            // custom.sdk_version both carry the SDK version.
            val body: JSONObject = JSONObject()
                .put("environment", InternalSdkManager.getEnvironment())
                .put("body", JSONObject().apply {
                    // A throwable without a cause yields one "trace" object. One with a cause
                    // yields a "trace_chain" array built by collectTraceChain.
                    if (error != null) {
                        if (error.cause == null) {
                            put("trace", buildTraceFrames(error))
                        } else {
                            put("trace_chain", collectTraceChain(error))
                        }
                    } else {
                        if (message != null) {
                            put("message", JSONObject().put("body", message))
                        } else {
                            // Placeholder body when neither an error nor a message is given
                            put("message", JSONObject().put("body", "(EMPTY)"))
                        }
                    }
                })
                .put("level", level.value)
                .put("timestamp", System.currentTimeMillis() / 1000)
                .put("code_version", AiquaSdk.getSdkVersion())
                .put("platform", "android")
                .put("language", "java")
                .put("person", JSONObject().put("id", AiquaSdk.getMinevelId(context)))
                .put("custom", JSONObject().apply {
                    // The person id and custom.user_id carry the same Minevel id. The session and
                    // app fields come from SessionTracker at the moment of building.
                    val tracker = SessionTracker
                    put("app_id", SdkCoordinator.appId)
                    put("user_id", AiquaSdk.getMinevelId(context))
                    put("session_id", tracker.getSessionId())
                    put("sdk_version", AiquaSdk.getSdkVersion())
                    put("aiq_sdk_sub_type", DeviceInfo.getSdkSubType())
                    put("aiq_sdk_sub_version", DeviceInfo.getSdkSubVersion())
                    put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    put("os_version", Build.VERSION.SDK_INT.toString())
                    put("target_sdk_version", tracker.getTargetSdkVersion())
                    put("app_version", tracker.getAppVersion())
                    put("identifier", context.packageName)
                    put("build_type", "release")
                    put("build_number", Build.VERSION.RELEASE)
                    // The full stack trace text is kept here as well as in the structured frames,
                    // but only when an error is given.
                    if (error != null) {
                        put("stack_trace", error.stackTraceToString())
                    }
                })
                .apply {
                    if (title != null) {
                        put("title", title)
                    }
                }

            // The resulting shape is {"data": {environment, body, level, ...}}.
            data.put("data", body)

            return data
        } catch (e: Throwable) {
            MinevelLogger.Loggers.d(e, "get body failed")
            return JSONObject()
        }
    }

    /**
     * A null level, the default, selects the error token. The call blocks on network I/O, so it
     * must be kept off the main thread.
     */
    fun send(context: Context, body: JSONObject, level: Severity? = null): Boolean {
        var connection: HttpURLConnection? = null
        try {
            val endPoint = getEndpointUrl(context)
            val accessToken = getAccessToken(context, level)
            val url = URL(endPoint)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                useCaches = false
                doOutput = true
                doInput = true
                connectTimeout = 5 * 1000
                readTimeout = 10 * 1000
                addRequestProperty("accept", "application/json")
                addRequestProperty("content-type", "application/json")
                addRequestProperty("X-Rollbar-Access-Token", accessToken)
            }
            connection.connect()
            // The body is written as UTF-8 JSON after connect. The use block closes the stream
            // before the response code is read.
            connection.outputStream.use { outputStream ->
                val requestBody = body.toString().toByteArray(charset = Charset.forName("UTF-8"))
                outputStream.write(requestBody)
                outputStream.flush()
            }
            MinevelLogger.Loggers.d("create item: %d, %s", connection.responseCode, connection.responseMessage)
            // HTTP_OK is 200, so only 200..299 counts as success. For example, 201 gives true and
            // 429 gives false.
            val isHttpOk = connection.responseCode in (HttpURLConnection.HTTP_OK..299)
            connection.disconnect()
            return isHttpOk
        } catch (e: Throwable) {
            MinevelLogger.Loggers.d(e, "create item failed")
            connection?.disconnect()
            return false
        }
    }

    /**
     * Walks depth-first and appends into one shared array. The order is: this error, then each
     * suppressed throwable with its own chain, then the cause. Example: A suppresses S and is
     * caused by B, giving [A, "Suppressed: S", "Caused by: B"].
     */
    private fun collectTraceChain(
        error: Throwable,
        traceChain: JSONArray = JSONArray(),
        errorClassPrefix: String? = null,
    ): JSONArray {
        traceChain.put(buildTraceFrames(error, errorClassPrefix))
        error.suppressed.forEach {
            collectTraceChain(it, traceChain, "Suppressed")
        }
        error.cause?.let {
            return collectTraceChain(it, traceChain, "Caused by")
        }

        return traceChain
    }

    private fun buildTraceFrames(
        error: Throwable,
        errorClassPrefix: String? = null,
    ): JSONObject {
        return JSONObject().put("frames", JSONArray().apply {
            // Frames are reversed, so the outermost caller comes first and the throwing frame
            // comes last.
            error.stackTrace.reversed().forEach {
                put(JSONObject().apply {
                    put("filename", it.fileName)
                    // A line number of zero or less means none is known, so "lineno" is omitted.
                    if (it.lineNumber > 0) {
                        put("lineno", it.lineNumber)
                    }
                    put("class_name", it.className ?: "(Unknown Class)")
                    if (it.isNativeMethod) {
                        put("method", "(Native Method)")
                    } else {
                        put("method", it.methodName ?: "(Unknown Method)")
                    }
                })
            }
        }).put("exception", JSONObject().apply {
            // With a prefix the class reads like "Caused by: java.io.IOException". Without one it
            // is the bare class name.
            put("class", if (errorClassPrefix == null) error.javaClass.name else "$errorClassPrefix: ${error.javaClass.name}")
            put("message", error.message)
        })
    }

    fun getEndpointUrl(context: Context): String {
        val preferenceRepository = PreferenceStore(context)
        val endpoint = preferenceRepository.analytics?.rollbar?.api
        // A null or empty stored endpoint falls back to the default URL.
        if (endpoint.isNullOrEmpty()) {
            return RollbarDefaultEndpoint
        }
        return endpoint
    }

    fun getAccessToken(context: Context, level: Severity?): String {
        // Warning uses the stored warningToken; any other level, or null, uses the stored token.
        // Each falls back to its default when null or empty.
        if (Severity.Warning == level) {
            val preferenceRepository = PreferenceStore(context)
            val token = preferenceRepository.analytics?.rollbar?.warningToken
            if (token.isNullOrEmpty()) {
                return RollbarDefaultWarningToken
            }
            return token
        } else {
            val preferenceRepository = PreferenceStore(context)
            val token = preferenceRepository.analytics?.rollbar?.token
            if (token.isNullOrEmpty()) {
                return RollbarDefaultToken
            }
            return token
        }
    }

}
