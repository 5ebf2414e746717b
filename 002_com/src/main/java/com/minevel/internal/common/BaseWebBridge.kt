/*
 * Keeps a process-wide, synchronized list of weakly held event-parameter processors and exposes
 * two JavaScript-callable methods to web content. registerProcessor adds a processor once.
 * processParameters chains every live processor, feeding each output into the next, and both
 * methods prune cleared references as they go.
 */
package com.minevel.internal.common

import android.webkit.JavascriptInterface
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.common.MinevelLogger
import java.lang.ref.WeakReference
import org.json.JSONObject

internal abstract class BaseWebBridge {
    companion object {
        /**
         * Weak references let processors be collected without unregistering; both companion
         * methods lock on the companion, so pruning and chaining never interleave.
         */
        private val processors = mutableListOf<WeakReference<EventParamsProcessor>>()

        @Synchronized
        fun registerProcessor(processor: EventParamsProcessor) {
            // The duplicate check uses equality; dead entries before a match are removed, while
            // entries after it wait for the next pass.
            val iterator = processors.iterator()
            while (iterator.hasNext()) {
                val current = iterator.next().get()
                if (current == null) {
                    iterator.remove()
                } else if (current == processor) {
                    MinevelLogger.d("register event parameters processor (registered): %s", processor)
                    return
                }
            }

            MinevelLogger.d("register event parameters processor: %s", processor)
            processors.add(WeakReference(processor))
        }

        @JvmStatic
        @Synchronized
        fun processParameters(parameters: JSONObject?): JSONObject? {
            var result = parameters
            val iterator = processors.iterator()
            while (iterator.hasNext()) {
                val current = iterator.next().get()
                if (current == null) {
                    iterator.remove()
                } else {
                    try {
                        // A throwing processor is logged and skipped, so result keeps the previous
                        // output; with no live processors the input is returned unchanged.
                        result = current.process(result)
                    } catch (t: Throwable) {
                        MinevelLogger.d(t, "process event parameters failed: %s", current, result)
                    }
                }
            }

            return result
        }
    }

    @JavascriptInterface
    fun getPlatform(): String {
        return "android"
    }

    @JavascriptInterface
    fun getVersion(): String {
        return AiquaSdk.getNativeSdkVersion()
    }

    interface EventParamsProcessor {

        fun process(parameters: JSONObject?): JSONObject?
    }
}
