/*
 * Exposes the platform name and SDK version to WebView JavaScript, and keeps a process-wide chain
 * of processors that rewrite event parameter JSON. register adds each processor once and holds it
 * weakly. process passes the data through the live processors in registration order, with each one
 * receiving the previous one's output. Both methods are synchronized on the companion, and both
 * drop entries whose processor has been collected.
 */
package com.minevel.internal.common

import android.webkit.JavascriptInterface
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.common.MinevelLogger
import org.json.JSONObject
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

internal open class EventParameterBridge {

    /**
     * Callable from script once a WebView adds an instance as a JavaScript interface.
     */
    @JavascriptInterface
    fun getPlatform() = "android"

    @JavascriptInterface
    fun getVersion(): String = SdkUtils.getNativeSdkVersion()

    interface EventParameterProcessor {

        fun process(originalData: JSONObject?): JSONObject?

    }

    companion object ProcessorRegistry {

        // Weak references so registered processors can still be garbage collected
        private val processors = mutableListOf<WeakReference<EventParameterProcessor>>()

        @Synchronized
        @JvmStatic
        fun register(processor: EventParameterProcessor) {
            var isRegistered = false
            val itr = processors.iterator()
            while (itr.hasNext()) {
                val ref = itr.next()
                val p = ref.get()
                if (p == null) {
                    itr.remove()
                } else if (p == processor) {
                    isRegistered = true
                    break
                }
            }
            if (isRegistered) {
                MinevelLogger.Loggers.d("register event parameters processor (registered): %s", processor)
            } else {
                MinevelLogger.Loggers.d("register event parameters processor: %s", processor)
                processors.add(WeakReference(processor))
            }
        }

        @Synchronized
        @JvmStatic
        fun process(originalData: JSONObject?): JSONObject? {
            var values = originalData
            processors.iterator().run {
                while (hasNext()) {
                    val ref = next()
                    val p = ref.get()
                    if (p == null) {
                        remove()
                    } else {
                        try {
                            // If a processor returns null, the next one receives null, and if it
                            // is the last one, the caller does.
                            values = p.process(values)
                        } catch (ex: Throwable) {
                            MinevelLogger.Loggers.d(ex, "process event parameters failed: %s", p, values)
                        }
                    }
                }
            }
            return values
        }

    }

}
