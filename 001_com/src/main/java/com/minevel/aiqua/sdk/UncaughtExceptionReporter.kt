package com.minevel.aiqua.sdk

import android.content.Context
import android.util.Log
import com.minevel.common.MinevelLogger

/**
 * Uncaught exception handler for the Minevel Aiqua SDK.
 */
class UncaughtExceptionReporter(private val context: Context) :
    Thread.UncaughtExceptionHandler {
    /**
     * This is captured once, at construction. Whichever handler is the default at that moment
     * receives every exception afterwards.
     */
    private var defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Method override
     * Called when an uncaught exception occurs. Logs the exception, reports it if it comes from
     * the SDK, then passes it on to the previous default handler.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        // Any failure while reporting is swallowed, so it cannot replace the original crash.
        try {
            if (isMinevelException(e)) {
                MinevelLogger.Loggers.e(e, "uncaught exception from Minevel")
                ErrorReporter.reportFatal(context, e)
                SessionTracker.trackFatalError(context, e)
            } else {
                MinevelLogger.Loggers.e(e, "uncaught exception")
            }
        } catch (ex: Throwable) {
            MinevelLogger.Loggers.d(ex, "report exception failed")
        } finally {
            // This runs on every path, so the previous handler still sees the crash. If there was
            // no previous handler, the exception stops here.
            defaultHandler?.uncaughtException(t, e)
        }
    }

    private fun isMinevelException(e: Throwable): Boolean {
        // The prefixes are matched anywhere in the full trace text, causes included, so a single
        // SDK frame is enough.
        val stackTrace = Log.getStackTraceString(e)
        for (prefix in appPackagePrefixes) {
            if (stackTrace.contains(prefix)) {
                return true
            }
        }
        return false
    }

    companion object {
        private val appPackagePrefixes = arrayOf(
            "com.syleza.sdk", "com.minevel", "androidx.core.app.AiquaJobIntentService",
            "androidx.core.app.AiquaJobServiceEngineImpl"
        )
    }
}
