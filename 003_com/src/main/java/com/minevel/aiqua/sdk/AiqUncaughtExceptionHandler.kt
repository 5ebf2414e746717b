package com.minevel.aiqua.sdk

import android.content.Context
import android.util.Log
import com.minevel.common.MinevelLogger.Loggers

class AiqUncaughtExceptionHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    /**
     * Captured when this is constructed, so create it before installing it as the default handler;
     * otherwise it would hold itself and recurse.
     */
    private var defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            if (isComingFromMinevel(e)) {
                Loggers.e(e, "uncaught exception from Minevel")
                TrackUtil.onFatalError(context, e)
                SessionTracker.onFatalError(context, e)
            } else {
                Loggers.e(e, "uncaught exception")
            }

        } catch (e1: Throwable) {
            // Reporting failed; the default handler below still gets the exception
            Loggers.d(e1, "report exception failed")

        } finally {
            if (defaultUncaughtExceptionHandler != null) {
                // pass the exception on to the previously installed default handler
                defaultUncaughtExceptionHandler!!.uncaughtException(t, e)
            }
        }
    }

    /**
     * Matches substrings anywhere in the full trace, including causes, so one frame from these
     * packages marks the crash as Minevel's.
     */
    private fun isComingFromMinevel(e: Throwable): Boolean {
        val stackTraceString = Log.getStackTraceString(e)
        for (aiqPackage in AIQ_PACKAGES) {
            if (stackTraceString.contains(aiqPackage)) {
                return true
            }
        }
        return false
    }

    companion object {
        private val AIQ_PACKAGES = arrayOf(
            "com.syleza.sdk",
            "com.minevel",
            "androidx.core.app.AiquaJobIntentService",
            "androidx.core.app.AiquaJobServiceEngineImpl"
        )
    }
}
