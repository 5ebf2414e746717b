/*
 * Exposes the platform name and the native SDK version to JavaScript through @JavascriptInterface
 * methods. The companion object also keeps one process-wide chain of event parameter processors.
 * Callers register processors, processEventParameters passes a JSONObject through each live
 * processor in registration order, and unregister removes one. The list holds only weak
 * references, so each of the three companion methods drops entries whose processor has been
 * garbage collected as it walks the list.
 */
package com.minevel.internal.common

import android.webkit.JavascriptInterface
import com.minevel.aiqua.sdk.Utility
import com.minevel.common.MinevelLogger.Loggers
import org.json.JSONObject
import java.lang.ref.WeakReference

internal open class BaseWebViewBridge {

    @JavascriptInterface
    fun getPlatform(): String {
        return "android"
    }

    @JavascriptInterface
    fun getVersion(): String {
        return Utility.getNativeSdkVersion()
    }

    /**
     * A processor receives the previous processor's output, or the original parameters if it is
     * first, and whatever it returns is what the next processor sees; returning null hands null
     * on.
     */
    interface EventParametersProcessor {
        fun process(parameters: JSONObject?): JSONObject?
    }

    companion object {
        /**
         * These are weak references, so a processor stays registered only while something else
         * holds it strongly; once it is collected, the next walk over the list removes its entry.
         */
        private val eventParametersProcessors =
            mutableListOf<WeakReference<EventParametersProcessor>>()

        @JvmStatic
        @Synchronized
        fun registerEventParametersProcessor(processor: EventParametersProcessor) {
            val iterator = eventParametersProcessors.iterator()
            var alreadyRegistered = false
            while (iterator.hasNext()) {
                val existedProcessor = iterator.next().get()
                if (existedProcessor == null) {
                    iterator.remove()
                    continue
                }

                // The match uses equals(), so equal processors count as one registration. The loop
                // stops at the first match, which leaves any later stale entries for a later call
                // to remove.
                if (existedProcessor == processor) {
                    alreadyRegistered = true
                    Loggers.d("register event parameters processor (registered): %s", processor)
                    break
                }
            }
            if (!alreadyRegistered) {
                Loggers.d("register event parameters processor: %s", processor)
                eventParametersProcessors.add(WeakReference(processor))
            }
        }

        @JvmStatic
        @Synchronized
        fun unregisterEventParametersProcessor(processor: EventParametersProcessor) {
            val iterator = eventParametersProcessors.iterator()
            var alreadyRegistered = false
            while (iterator.hasNext()) {
                val existedProcessor = iterator.next().get()
                if (existedProcessor == null) {
                    iterator.remove()
                    continue
                }

                // Only the first equal entry is removed; because registration never adds
                // duplicates, that is the only one.
                if (existedProcessor == processor) {
                    alreadyRegistered = true
                    iterator.remove()
                    Loggers.d("unregister event parameters processor: %s", processor)
                    break
                }
            }
            if (!alreadyRegistered) {
                Loggers.d(
                    "unregister event parameters processor (never registered): %s", processor
                )
            }
        }

        @JvmStatic
        @Synchronized
        fun processEventParameters(parameters: JSONObject?): JSONObject? {
            // Example: with A then B registered, input p yields B(A(p)). If A throws, the error is
            // logged and B receives p unchanged. With no live processors, the input comes back as
            // is, null included.
            var currentParameters = parameters
            val iterator = eventParametersProcessors.iterator()
            while (iterator.hasNext()) {
                val processor = iterator.next().get()
                if (processor == null) {
                    iterator.remove()
                    continue
                }

                try {
                    currentParameters = processor.process(currentParameters)
                } catch (t: Throwable) {
                    Loggers.d(t, "process event parameters failed: %s", processor, currentParameters)
                }
            }
            return currentParameters
        }
    }
}
