/*
 * Wraps an AiDealManager behind the AiDeal API and holds every request made while no manager
 * exists. Each public method runs its body through MinevelUtil.runOnMainThread. It then either
 * stores the request in one of the pending collections or forwards it to the engine. configure
 * builds the engine and passes it the stored data-collection flag. It then replays and empties the
 * buffers in a fixed order: web views, activities, support fragments, platform fragments, then
 * actions. destroy nulls the engine, so later calls are buffered again until configure runs again.
 */
package com.minevel.internal.aideal

import android.app.Activity
import android.app.Application
import android.view.View
import android.webkit.WebView
import androidx.collection.ArrayMap
import androidx.collection.ArraySet
import androidx.fragment.app.Fragment
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.internal.common.Lifecycle
import com.minevel.sdk.Minevel
import com.minevel.sdk.aideal.Action
import com.minevel.sdk.aideal.AiDeal
import com.minevel.sdk.aideal.Attributes

class AiDealImpl : AiDeal {

    /**
     * Null until configure's block runs, and null again after destroy; every public method checks
     * it to choose between buffering and forwarding.
     */
    private var engine: AiDealManager? = null

    /**
     * The stored setDataCollection value, which stays null if no such call came before configure;
     * it is reset to null once handed to init.
     */
    private var dataCollectionEnabled: Boolean? = null
    private var _apiKey: String? = null
    private var _socketHost: String? = null
    private var _apiHost: String? = null

    /**
     * Pending web views; being a set, starting the same view twice before configure replays it
     * once.
     */
    private val webViews = ArraySet<WebView>()
    /**
     * Pending activity targets. A later start for the same activity replaces the earlier entry,
     * and the first element of the pair is null when no scrollable view was given.
     */
    private val activityTargets = ArrayMap<Activity, kotlin.Pair<View?, Attributes>>()
    private val fragmentTargets = ArrayMap<Fragment, kotlin.Pair<View?, Attributes>>()
    /**
     * Same buffering as the support-fragment map, kept separately for the platform
     * android.app.Fragment type.
     */
    private val nativeFragmentTargets =
        ArrayMap<android.app.Fragment, kotlin.Pair<View?, Attributes>>()
    /**
     * Actions queued in call order; unlike the target maps, duplicates are kept and each one is
     * replayed.
     */
    private val pendingActions = ArrayList<Action>()

    /**
     * When this listener's onStop is called, the engine's cache is cleared; this does nothing
     * while no engine exists.
     */
    internal val listener = object : Lifecycle {

        override fun onStart() {
            // do nothing
        }

        override fun onStop() {
            engine?.clearCache()
        }
    }

    /**
     * These stay null until configure's block has run; destroy does not reset them.
     */
    internal val apiKey: String?
        get() = _apiKey

    internal val socketHost: String?
        get() = _socketHost

    internal val apiHost: String?
        get() = _apiHost

    fun configure(
        application: Application,
        apikey: String,
        socketHost: String,
        apiHost: String
    ) {
        // Uses the same runOnMainThread helper as every buffering method, so the buffers are read
        // and written only inside such blocks.
        MinevelUtil.runOnMainThread {
            MinevelLogger.Loggers.d("configure: %s, %s, %s", socketHost, apiHost, dataCollectionEnabled)
            _apiKey = apikey
            _socketHost = socketHost
            _apiHost = apiHost
            val manager = AiDealManager()
            // Assigned before the replay, so the replayed calls see a non-null engine and forward
            // instead of adding back into the buffers.
            engine = manager
            // The flag passed here is null unless setDataCollection was called before configure.
            manager.init(application, apikey, apiHost, socketHost, dataCollectionEnabled)

            // Replay the calls cached before the engine existed
            dataCollectionEnabled = null
            // Each buffered web view goes back through startLogging, which now enables the web SDK
            // bridge on it before registering it.
            for (webView in webViews) {
                startLogging(webView)
            }
            webViews.clear()
            for (entry in activityTargets) {
                val activity = entry.key
                val holder = entry.value
                val scrollableView = holder.first
                val attributes = holder.second
                // A null view marks an entry buffered by the overload without a scrollable view,
                // so that same overload is replayed; the two fragment loops below follow the same
                // rule.
                if (scrollableView == null) {
                    startLogging(activity, attributes)
                } else {
                    startLogging(activity, scrollableView, attributes)
                }
            }
            // Cleared after replay, so a later configure does not start these targets a second
            // time.
            activityTargets.clear()
            for (entry in fragmentTargets) {
                val fragment = entry.key
                val holder = entry.value
                val scrollableView = holder.first
                val attributes = holder.second
                if (scrollableView == null) {
                    startLogging(fragment, attributes)
                } else {
                    startLogging(fragment, scrollableView, attributes)
                }
            }
            fragmentTargets.clear()
            for (entry in nativeFragmentTargets) {
                val fragment = entry.key
                val holder = entry.value
                val scrollableView = holder.first
                val attributes = holder.second
                if (scrollableView == null) {
                    startLogging(fragment, attributes)
                } else {
                    startLogging(fragment, scrollableView, attributes)
                }
            }
            nativeFragmentTargets.clear()

            // Actions are replayed last, after every buffered target has been started, in the
            // order they were queued.
            for (action in pendingActions) {
                logAction(action)
            }
            pendingActions.clear()
        }
    }

    /**
     * Runs directly on the caller's thread. It tears down the engine if one exists, and leaves the
     * buffers and the stored key and hosts untouched.
     */
    internal fun destroy() {
        if (engine != null) {
            MinevelLogger.Loggers.d("destroy")
            engine?.destroy()
        }
        engine = null
    }

    /**
     * Before configure, repeated calls keep only the last value for init; afterwards, each call
     * goes straight to the engine.
     */
    override fun setDataCollection(enabled: Boolean) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("set data collection (cache): %b", enabled)
                dataCollectionEnabled = enabled
            } else {
                MinevelLogger.Loggers.d("set data collection: %b", enabled)
                engine?.setDataCollectionEnabled(enabled)
            }
        }
    }

    /**
     * With an engine present, the bridge is enabled before the view is registered; while buffered,
     * neither step happens until configure replays the call.
     */
    override fun startLogging(webView: WebView) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("start logging (cache): %s", webView)
                webViews.add(webView)
            } else {
                MinevelLogger.Loggers.d("start logging: %s", webView)
                Minevel.enableWebSdkBridge(webView)
                engine?.startLogging(TrackTarget(webView), webView)
            }
        }
    }

    /**
     * Buffering stores a null view, so the replay picks this overload rather than the
     * scrollable-view one.
     */
    override fun startLogging(activity: Activity, attributes: Attributes) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("start logging (cache): %s, %s", activity, attributes)
                activityTargets[activity] = kotlin.Pair(null, attributes)
            } else {
                MinevelLogger.Loggers.d("start logging: %s, %s", activity, attributes)
                engine?.startLoggingWithAttributes(TrackTarget(activity), null, attributes)
            }
        }
    }

    override fun startLogging(fragment: Fragment, attributes: Attributes) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("start logging (cache): %s, %s", fragment, attributes)
                fragmentTargets[fragment] = kotlin.Pair(null, attributes)
            } else {
                MinevelLogger.Loggers.d("start logging: %s, %s", fragment, attributes)
                engine?.startLoggingWithAttributes(TrackTarget(fragment), null, attributes)
            }
        }
    }

    override fun startLogging(fragment: android.app.Fragment, attributes: Attributes) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("start logging (cache): %s, %s", fragment, attributes)
                nativeFragmentTargets[fragment] = kotlin.Pair(null, attributes)
            } else {
                MinevelLogger.Loggers.d("start logging: %s, %s", fragment, attributes)
                engine?.startLoggingWithAttributes(TrackTarget(fragment), null, attributes)
            }
        }
    }

    /**
     * Buffering under an activity already in the map overwrites its entry, so only the latest
     * overload's view and attributes reach the replay.
     */
    override fun startLogging(activity: Activity, scrollableView: View, attributes: Attributes) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("start logging (cache): %s, %s, %s", activity, scrollableView, attributes)
                activityTargets[activity] = kotlin.Pair(scrollableView, attributes)
            } else {
                MinevelLogger.Loggers.d("start logging: %s, %s, %s", activity, scrollableView, attributes)
                engine?.startLoggingWithAttributes(TrackTarget(activity), scrollableView, attributes)
            }
        }
    }

    override fun startLogging(fragment: Fragment, scrollableView: View, attributes: Attributes) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("start logging (cache): %s, %s, %s", fragment, scrollableView, attributes)
                fragmentTargets[fragment] = kotlin.Pair(scrollableView, attributes)
            } else {
                MinevelLogger.Loggers.d("start logging: %s, %s, %s", fragment, scrollableView, attributes)
                engine?.startLoggingWithAttributes(TrackTarget(fragment), scrollableView, attributes)
            }
        }
    }

    override fun startLogging(
        fragment: android.app.Fragment,
        scrollableView: View,
        attributes: Attributes
    ) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("start logging (cache): %s, %s, %s", fragment, scrollableView, attributes)
                nativeFragmentTargets[fragment] = kotlin.Pair(scrollableView, attributes)
            } else {
                MinevelLogger.Loggers.d("start logging: %s, %s, %s", fragment, scrollableView, attributes)
                engine?.startLoggingWithAttributes(TrackTarget(fragment), scrollableView, attributes)
            }
        }
    }

    /**
     * Before configure this only drops a buffered start; afterwards the engine is asked to stop a
     * freshly built TrackTarget for the view.
     */
    override fun stopLogging(webView: WebView) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("stop logging (cache)")
                webViews.remove(webView)
            } else {
                MinevelLogger.Loggers.d("stop logging")
                engine?.stopLogging(TrackTarget(webView))
            }
        }
    }

    override fun stopLogging(activity: Activity) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("stop logging (cache): %s", activity)
                activityTargets.remove(activity)
            } else {
                MinevelLogger.Loggers.d("stop logging: %s", activity)
                engine?.stopLogging(TrackTarget(activity))
            }
        }
    }

    override fun stopLogging(fragment: Fragment) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("stop logging (cache): %s", fragment)
                fragmentTargets.remove(fragment)
            } else {
                MinevelLogger.Loggers.d("stop logging: %s", fragment)
                engine?.stopLogging(TrackTarget(fragment))
            }
        }
    }

    override fun stopLogging(fragment: android.app.Fragment) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("stop logging (cache): %s", fragment)
                nativeFragmentTargets.remove(fragment)
            } else {
                MinevelLogger.Loggers.d("stop logging: %s", fragment)
                engine?.stopLogging(TrackTarget(fragment))
            }
        }
    }

    /**
     * Actions logged before configure are held in order and sent only after all buffered targets
     * have been started.
     */
    override fun logAction(action: Action) {
        MinevelUtil.runOnMainThread {
            if (engine == null) {
                MinevelLogger.Loggers.d("log action (cache): %s", action)
                pendingActions.add(action)
            } else {
                MinevelLogger.Loggers.d("log action: %s", action)
                engine?.trackAction(action)
            }
        }
    }

    /**
     * Does nothing while no engine exists. The value is neither buffered for configure nor passed
     * through runOnMainThread.
     */
    internal fun setSessionTimeout(timeInSec: Int) {
        engine?.setCacheExpiry(timeInSec)
    }
}
