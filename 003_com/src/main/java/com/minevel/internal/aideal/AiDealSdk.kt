/*
 * Serves as the public entry point for the aiDeal feature and forwards each call to an AiDealImpl
 * once one exists. Every public call runs its body through runOnMainThread and first checks
 * whether aiDealImpl is null. While it is null, data-collection choices, logging targets and
 * actions are held in the fields below, and configure() creates the implementation and then
 * replays them. destroy() sets aiDealImpl back to null, so calls made after it are cached again
 * until configure() runs once more.
 */
package com.minevel.internal.aideal

import android.app.Activity
import android.app.Application
import android.view.View
import android.webkit.WebView
import androidx.collection.ArrayMap
import androidx.collection.ArraySet
import androidx.fragment.app.Fragment
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil.Companion.runOnMainThread
import com.minevel.internal.common.CommonApi
import com.minevel.sdk.Minevel
import com.minevel.sdk.aideal.Action
import com.minevel.sdk.aideal.AiDeal
import com.minevel.sdk.aideal.Attributes
import kotlin.Pair

internal class AiDealSdk : AiDeal {
    /**
     * Hooks from the common layer: a renewed Minevel id renews the aiDeal user on the
     * implementation, and does nothing while unconfigured.
     */
    val common: CommonApi = object : CommonApi() {
        override fun onRenewMinevelId() {
            aiDealImpl?.renewUser()
        }

        override fun onFlush() {
            // nothing to do
        }
    }

    /**
     * Set only inside configure(), so this and the two hosts below stay null until the first
     * configure() block has run.
     */
    internal var apikey: String? = null
        private set
    internal var socketHost: String? = null
        private set
    internal var apiHost: String? = null
        private set
    /**
     * Null means unconfigured; every public method checks this to choose between caching and
     * forwarding.
     */
    private var aiDealImpl: AiDealImpl? = null

    // set by 'setDataCollection()' before configuration, consumed by 'configure()'
    private var dataCollectionEnabled: Boolean? = null

    // cached by 'startLogging()' before configuration, replayed by 'configure()'
    private val logEnabledWebViews = ArraySet<WebView>()
    /**
     * Keyed by target, so a second startLogging call for the same activity replaces the cached
     * pair. For example, startLogging(a, attrs1) followed by startLogging(a, view, attrs2) replays
     * only the scrollable-view variant with attrs2. A null first element marks the overload
     * without a scrollable view.
     */
    private val logEnabledActivities = ArrayMap<Activity, Pair<View?, Attributes>>()
    private val logEnabledFragments = ArrayMap<Fragment, Pair<View?, Attributes>>()
    /**
     * Framework android.app.Fragment targets are cached apart from support fragments because they
     * are distinct types with their own overloads.
     */
    private val logEnabledOldFragments = ArrayMap<android.app.Fragment, Pair<View?, Attributes>>()

    // cached by 'logAction()' before configuration, replayed by 'configure()'
    private val logActions = ArrayList<Action>()

    /**
     * Logs only when an implementation existed, but always clears the reference so later calls
     * fall back to caching.
     */
    fun destroy() {
        if (aiDealImpl != null) {
            Loggers.d("destroy")
            aiDealImpl?.destroy()
        }
        aiDealImpl = null
    }

    /**
     * The assignments and replay run inside runOnMainThread, the same path the cached calls used
     * to fill the buffers.
     */
    fun configure(application: Application, apikey: String, socketHost: String, apiHost: String) {
        runOnMainThread {
            Loggers.d("configure: %s, %s, %s", socketHost, apiHost, dataCollectionEnabled)
            this.apikey = apikey
            this.socketHost = socketHost
            this.apiHost = apiHost

            aiDealImpl = AiDealImpl()
            // The cached data-collection flag is passed here, before any target is replayed. Null
            // means no value was cached since the last configure().
            aiDealImpl?.configure(application, apikey, apiHost, socketHost, dataCollectionEnabled)
            // Cleared so that a later configure() after destroy() does not reapply a flag cached
            // for the previous implementation.
            dataCollectionEnabled = null

            // Replayed calls go through the public methods, which now see aiDealImpl set and
            // forward instead of caching again; each buffer is cleared afterwards. The order is
            // web views, activities, support fragments, framework fragments, then actions, so
            // actions are logged after the targets have started.
            logEnabledWebViews.forEach {
                startLogging(it)
            }
            logEnabledWebViews.clear()

            // A null view in the cached pair selects the overload without a scrollable view; a
            // non-null one restores the scrollable-view call.
            logEnabledActivities.forEach { (key, value) ->
                value.first.let { view ->
                    if (view == null) {
                        startLogging(key, value.second)
                    } else {
                        startLogging(key, view, value.second)
                    }
                }
            }
            logEnabledActivities.clear()

            logEnabledFragments.forEach { (key, value) ->
                value.first.let { view ->
                    if (view == null) {
                        startLogging(key, value.second)
                    } else {
                        startLogging(key, view, value.second)
                    }
                }
            }
            logEnabledFragments.clear()

            logEnabledOldFragments.forEach { (key, value) ->
                value.first.let { view ->
                    if (view == null) {
                        startLogging(key, value.second)
                    } else {
                        startLogging(key, view, value.second)
                    }
                }
            }
            logEnabledOldFragments.clear()

            // Actions replay in the order they were logged, duplicates included, because they are
            // kept in a list rather than a keyed map.
            logActions.forEach {
                logAction(it)
            }
            logActions.clear()
        }
    }

    /**
     * While unconfigured only the latest value is kept; for example, false then true leaves true
     * to be passed to configure().
     */
    override fun setDataCollection(enabled: Boolean) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("set data collection (cache): %b", enabled)
                dataCollectionEnabled = enabled
            } else {
                Loggers.d("set data collection: %b", enabled)
                aiDealImpl?.setDataCollection(enabled)
            }
        }
    }

    /**
     * The set ignores a repeated web view, so it is replayed once. Calling stopLogging before
     * configure() removes it, so it is never replayed.
     */
    override fun startLogging(webView: WebView) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("start logging (cache): %s", webView)
                logEnabledWebViews.add(webView)
            } else {
                Loggers.d("start logging: %s", webView)
                // The web bridge is enabled only on this configured path, so a cached web view
                // gets it during replay rather than at call time.
                Minevel.enableWebSdkBridge(webView)
                aiDealImpl?.startLogging(TrackTarget(webView), webView)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun startLogging(activity: Activity, attributes: Attributes) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("start logging (cache): %s, %s", activity, attributes)
                logEnabledActivities[activity] = Pair(null, attributes)
            } else {
                Loggers.d("start logging: %s, %s", activity, attributes)
                aiDealImpl?.startLogging(TrackTarget(activity), null, attributes)
            }
        }
    }

    override fun startLogging(fragment: Fragment, attributes: Attributes) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("start logging (cache): %s, %s", fragment, attributes)
                logEnabledFragments[fragment] = Pair(null, attributes)
            } else {
                Loggers.d("start logging: %s, %s", fragment, attributes)
                aiDealImpl?.startLogging(TrackTarget(fragment), null, attributes)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun startLogging(fragment: android.app.Fragment, attributes: Attributes) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("start logging (cache): %s, %s", fragment, attributes)
                logEnabledOldFragments[fragment] = Pair(null, attributes)
            } else {
                Loggers.d("start logging: %s, %s", fragment, attributes)
                aiDealImpl?.startLogging(TrackTarget(fragment), null, attributes)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun startLogging(activity: Activity, scrollableView: View, attributes: Attributes) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("start logging (cache): %s, %s, %s", activity, scrollableView, attributes)
                logEnabledActivities[activity] = Pair(scrollableView, attributes)
            } else {
                Loggers.d("start logging: %s, %s, %s", activity, scrollableView, attributes)
                aiDealImpl?.startLogging(TrackTarget(activity), scrollableView, attributes)
            }
        }
    }

    override fun startLogging(fragment: Fragment, scrollableView: View, attributes: Attributes) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("start logging (cache): %s, %s, %s", fragment, scrollableView, attributes)
                logEnabledFragments[fragment] = Pair(scrollableView, attributes)
            } else {
                Loggers.d("start logging: %s, %s, %s", fragment, scrollableView, attributes)
                aiDealImpl?.startLogging(TrackTarget(fragment), scrollableView, attributes)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun startLogging(fragment: android.app.Fragment, scrollableView: View, attributes: Attributes) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("start logging (cache): %s, %s, %s", fragment, scrollableView, attributes)
                logEnabledOldFragments[fragment] = Pair(scrollableView, attributes)
            } else {
                Loggers.d("start logging: %s, %s, %s", fragment, scrollableView, attributes)
                aiDealImpl?.startLogging(TrackTarget(fragment), scrollableView, attributes)
            }
        }
    }

    override fun stopLogging(webView: WebView) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("stop logging (cache)")
                // Removing from the cache before configuration means the target is never started;
                // after configuration the stop is forwarded instead.
                logEnabledWebViews.remove(webView)
            } else {
                Loggers.d("stop logging")
                aiDealImpl?.stopLogging(TrackTarget(webView))
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun stopLogging(activity: Activity) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("stop logging (cache): %s", activity)
                logEnabledActivities.remove(activity)
            } else {
                Loggers.d("stop logging: %s", activity)
                aiDealImpl?.stopLogging(TrackTarget(activity))
            }
        }
    }

    override fun stopLogging(fragment: Fragment) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("stop logging (cache): %s", fragment)
                logEnabledFragments.remove(fragment)
            } else {
                Loggers.d("stop logging: %s", fragment)
                aiDealImpl?.stopLogging(TrackTarget(fragment))
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun stopLogging(fragment: android.app.Fragment) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("stop logging (cache): %s", fragment)
                logEnabledOldFragments.remove(fragment)
            } else {
                Loggers.d("stop logging: %s", fragment)
                aiDealImpl?.stopLogging(TrackTarget(fragment))
            }
        }
    }

    override fun logAction(action: Action) {
        runOnMainThread {
            if (aiDealImpl == null) {
                Loggers.d("log action (cache): %s", action)
                logActions.add(action)
            } else {
                Loggers.d("log action: %s", action)
                aiDealImpl?.log(action)
            }
        }
    }

    @Suppress("SameParameterValue")
    fun setSessionExpires(timeInSec: Int) {
        aiDealImpl?.setSessionExpires(timeInSec)
    }
}
