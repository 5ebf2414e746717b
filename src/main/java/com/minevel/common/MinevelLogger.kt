package com.minevel.common

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/** SDK log: formats messages with String.format and hands them to the installed [Logger]. */
class MinevelLogger private constructor() {

    /** Receives every formatted message; [priority] is an android.util.Log level. */
    fun interface Logger {
        fun log(priority: Int, message: String, tr: Throwable?)
    }

    /** Holds the installed logger; nothing is written while none is set. */
    companion object Loggers {
        private const val TAG = "Minevel"

        @JvmField
        @Volatile
        var logger: Logger? = null

        @JvmStatic
        fun setLogger(logger: Logger?) {
            this.logger = logger
        }

        @JvmStatic
        fun loggerCount(): Int = if (logger == null) 0 else 1

        /** Writes to android.util.Log; debug and info only for debug builds or debuggable apps. */
        @JvmStatic
        fun getDefaultLogger(context: Context, debug: Boolean): Logger {
            val verbose = debug || (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val minPriority = if (verbose) Log.DEBUG else Log.WARN
            return Logger { priority, message, tr ->
                if (priority >= minPriority) {
                    Log.println(priority, TAG, if (tr == null) message else message + '\n' + Log.getStackTraceString(tr))
                }
            }
        }

        @JvmStatic fun d(format: String?, vararg args: Any?) = log(Log.DEBUG, null, format, args)
        @JvmStatic fun d(tr: Throwable?, format: String?, vararg args: Any?) = log(Log.DEBUG, tr, format, args)
        @JvmStatic fun i(format: String?, vararg args: Any?) = log(Log.INFO, null, format, args)
        @JvmStatic fun w(format: String?, vararg args: Any?) = log(Log.WARN, null, format, args)
        @JvmStatic fun w(tr: Throwable?, format: String?, vararg args: Any?) = log(Log.WARN, tr, format, args)
        @JvmStatic fun e(format: String?, vararg args: Any?) = log(Log.ERROR, null, format, args)
        @JvmStatic fun e(tr: Throwable?, format: String?, vararg args: Any?) = log(Log.ERROR, tr, format, args)
        @JvmStatic fun e(tr: Throwable) = log(Log.ERROR, tr, tr.toString(), emptyArray())

        private fun log(priority: Int, tr: Throwable?, format: String?, args: Array<out Any?>) {
            val current = logger ?: return
            // A format that doesn't fit its arguments is written as it stands rather than thrown at the caller.
            val message = runCatching { if (args.isEmpty()) format.toString() else String.format(format.toString(), *args) }
            current.log(priority, message.getOrElse { format.toString() }, tr)
        }
    }
}
