/*
 * Handles uncaught exceptions. If the stack trace names an SDK package or class, the exception is
 * logged, reported as fatal and passed to the session tracker; any other exception is only logged.
 * Either way, the handler that was the process default when this object was built then receives
 * the exception, so installing this handler keeps the app's existing crash handling.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.util.Log
import com.minevel.common.MinevelLogger

internal class SdkExceptionHandler(private val context: Context) :
    Thread.UncaughtExceptionHandler {
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    companion object {
        private val sdkPackagePrefixes = arrayOf(
            "com.syleza.sdk",
            "com.minevel",
            "androidx.core.app.AiquaJobIntentService",
            "androidx.core.app.AiquaJobServiceEngineImpl"
        )
    }

    init {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    // An exception belongs to the SDK when its stack trace mentions one of the SDK's packages or classes.
    private fun isSdkException(e: Throwable): Boolean {
        val stackTrace = Log.getStackTraceString(e)
        for (prefix in sdkPackagePrefixes) {
            if (stackTrace.contains(prefix)) {
                return true
            }
        }
        return false
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            if (isSdkException(e)) {
                MinevelLogger.e(e, "uncaught exception from Examplesoft")
                ErrorReporter.reportFatal(context, e)
                SessionTracker.onFatalError(context, e)
            } else {
                MinevelLogger.e(e, "uncaught exception")
            }

        } catch (t: Throwable) {
            MinevelLogger.d(t, "report exception failed")
        } finally {
            // This runs in finally, so the earlier handler still sees the crash even if reporting
            // throws. If there was no earlier handler, nothing more is called.
            defaultHandler?.uncaughtException(t, e)
        }
    }
}
