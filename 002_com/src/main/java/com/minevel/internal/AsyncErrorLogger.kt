/*
 * Logs failures of background remote config fetches at debug level, used as an error callback.
 */
package com.minevel.internal

import com.minevel.common.MinevelLogger

internal object AsyncErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        MinevelLogger.Loggers.d(error, "fetch remote config failed (async)")
    }
}
