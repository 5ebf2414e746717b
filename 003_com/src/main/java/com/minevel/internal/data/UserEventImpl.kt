/*
 * Implements UserEvent by forwarding the attribution windows and each logEvent overload to the
 * Coordinator looked up from a weakly held Context. It also keeps a list of observers that are
 * told when an event is added or sent. Registering, unregistering and both notifications each wrap
 * their work in a Runnable handed to MinevelUtil.runOnMainThread, so the observers list is touched
 * only inside those runnables. onEventAdded and onEventSent each pass the JSONObject they receive
 * to every registered observer in registration order.
 */
package com.minevel.internal.data

import android.content.Context
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.internal.MinevelSdk
import com.minevel.sdk.data.UserEvent
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class UserEventImpl (
    context: Context
) : UserEvent {

    private val contextRef: WeakReference<Context> = WeakReference(context)
    /**
     * This is a plain ArrayList with no locking; every read and write of it happens inside a
     * runnable passed to MinevelUtil.runOnMainThread.
     */
    private val observers = arrayListOf<Observer>()

    /**
     * Returns null only when the Context has been collected, after
     * MinevelSdk.handleSdkNotInitialized has run, so each forwarding call below becomes a no-op in
     * that case.
     */
    private fun getCoordinator(): Coordinator? {
        val context = contextRef.get() ?: run {
            MinevelSdk.handleSdkNotInitialized()
            return null
        }
        return Coordinator.getInstance(context)
    }

    override fun setAttributionWindow(seconds: Long) {
        getCoordinator()?.setAttributionWindow(seconds)
    }

    override fun setClickAttributionWindow(seconds: Long) {
        getCoordinator()?.setClickAttributionWindow(seconds)
    }

    override fun logEvent(eventName: String) {
        getCoordinator()?.logEvent(eventName)
    }

    override fun logEvent(eventName: String, valueToSum: Double) {
        getCoordinator()?.logEvent(eventName, valueToSum)
    }

    override fun logEvent(eventName: String, eventInfo: JSONObject?) {
        getCoordinator()?.logEvent(eventName, eventInfo)
    }

    override fun logEvent(eventName: String, valueToSum: Double, valueToSumCurrency: String?) {
        getCoordinator()?.logEvent(eventName, valueToSum, valueToSumCurrency)
    }

    override fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?) {
        getCoordinator()?.logEvent(eventName, eventInfo, valueToSum)
    }

    override fun logEvent(
        eventName: String,
        eventInfo: JSONObject?,
        valueToSum: Double?,
        valueToSumCurrency: String?
    ) {
        getCoordinator()?.logEvent(eventName, eventInfo, valueToSum, valueToSumCurrency)
    }

    fun registerObserver(observer: Observer) {
        MinevelUtil.runOnMainThread(Runnable {
            // Duplicates are found with equals(), so an observer registered twice is notified
            // once, and a single unregister removes it.
            if (observers.contains(observer)) {
                Loggers.d("register observer but already registered: %s", observer)
            } else {
                observers.add(observer)
                Loggers.d("register observer: %s", observer)
            }
        })
    }

    fun unregisterObserver(observer: Observer) {
        MinevelUtil.runOnMainThread(Runnable {
            if (observers.remove(observer)) {
                Loggers.d("unregister observer: %s", observer)
            } else {
                Loggers.d("unregister observer but never registered: %s", observer)
            }
        })
    }

    fun onEventAdded(event: JSONObject) {
        MinevelUtil.runOnMainThread(Runnable {
            Loggers.d("event added: %s", event)
            // A throwing observer is logged and skipped, so the rest still get the event. All
            // observers share the same event object, so one that changes it also changes what
            // later observers see.
            observers.forEach {
                try {
                    it.onEventAdded(event)
                } catch (t: Throwable) {
                    Loggers.d(t, "event added callback failed: %s", it)
                }
            }
        })
    }

    fun onEventSent(event: JSONObject) {
        MinevelUtil.runOnMainThread(Runnable {
            Loggers.d("event sent: %s", event)
            // This uses the same per-observer failure isolation as onEventAdded, so one failing
            // callback does not stop the others.
            observers.forEach {
                try {
                    it.onEventSent(event)
                } catch (t: Throwable) {
                    Loggers.d(t, "event sent callback failed: %s", it)
                }
            }
        })
    }

    /**
     * Both callbacks are called from inside the runnables handed to MinevelUtil.runOnMainThread,
     * in the order the observers were registered.
     */
    interface Observer {
        fun onEventAdded(event: JSONObject)
        fun onEventSent(event: JSONObject)
    }
}
