/*
 * Routes the public AiDeal calls to an AiDealTracker, queuing them until one exists. Each override
 * runs its body through MinevelUtil.runOnMainThread and checks session: when it is null, start
 * calls record the target in a pending collection, stop calls remove it, and actions and the
 * data-collection flag are held. configure() builds the tracker, gives it the held flag, then
 * replays queued WebViews, activities, androidx fragments, platform fragments and actions in that
 * order, clearing each queue. After destroy() sets session to null, calls queue again until the
 * next configure().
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
import com.minevel.internal.common.AppStateListener
import com.minevel.sdk.Minevel
import com.minevel.sdk.aideal.Action
import com.minevel.sdk.aideal.AiDeal
import com.minevel.sdk.aideal.Attributes

internal class AiDealImpl : AiDeal {
    /**
     * Set only by configure(), so these read null until it has run, and other classes can read
     * them but not assign them.
     */
    var apiKey: String? = null
        private set
    var socketHost: String? = null
        private set
    var apiHost: String? = null
        private set

    /**
     * Null before configure() and after destroy(); every override branches on this to choose
     * between queuing and forwarding to the tracker.
     */
    private var session: AiDealTracker? = null

    // Calls made before configure() are cached here and replayed once a tracker exists.
    private var pendingWebViews = ArraySet<WebView>()
    /**
     * Keyed by target, so a repeated start call for the same activity before configure() replaces
     * the earlier entry; for example a later two-argument call overwrites a queued scrollable view
     * with null. A null first element means the call had no scrollable view.
     */
    private var pendingActivities = ArrayMap<Activity, Pair<View?, Attributes>>()
    private var pendingFragments = ArrayMap<Fragment, Pair<View?, Attributes>>()
    private var pendingNativeFragments = ArrayMap<android.app.Fragment, Pair<View?, Attributes>>()
    /**
     * A list rather than a set, so repeated actions are all kept and replayed in the order they
     * were logged.
     */
    private var pendingActions = ArrayList<Action>()

    /**
     * Null means setDataCollection() was not called before a tracker existed, and that null is
     * what tracker.init receives; otherwise only the last value passed is kept.
     */
    private var dataCollectionPending: Boolean? = null

    fun configure(application: Application, apikey: String, socketHost: String, apiHost: String) {
        MinevelUtil.runOnMainThread {
            MinevelLogger.d("configure: %s, %s, %s", socketHost, apiHost, dataCollectionPending)

            this.apiKey = apikey
            this.socketHost = socketHost
            this.apiHost = apiHost

            // session is assigned before the replay below so the replayed startLogging and
            // logAction calls see a tracker and forward instead of queuing again.
            val tracker = AiDealTracker()
            session = tracker
            tracker.init(application, apikey, apiHost, socketHost, dataCollectionPending)
            // Reset after init so the held flag is applied to this tracker only and not carried
            // into a later configure().
            dataCollectionPending = null

            // forEach returns Unit, so the .also block just clears the queue once the loop has
            // handed every entry to startLogging.
            pendingWebViews
                .forEach { startLogging(it) }
                .also { pendingWebViews.clear() }

            // A stored view selects the three-argument overload and a null one the two-argument
            // overload; for example Pair(null, attrs) replays as startLogging(activity, attrs).
            // The let block returns Unit, never null, so the elvis branch runs only when no view
            // was stored.
            pendingActivities
                .forEach { (activity, params) ->
                    params.first?.let { view ->
                        startLogging(activity, view, params.second)
                    } ?: startLogging(activity, params.second)
                }
                .also { pendingActivities.clear() }

            pendingFragments
                .forEach { (fragment, params) ->
                    params.first?.let { view ->
                        startLogging(fragment, view, params.second)
                    } ?: startLogging(fragment, params.second)
                }
                .also { pendingFragments.clear() }

            pendingNativeFragments
                .forEach { (fragment, params) ->
                    params.first?.let { view ->
                        startLogging(fragment, view, params.second)
                    } ?: startLogging(fragment, params.second)
                }
                .also { pendingNativeFragments.clear() }

            // Actions are replayed last, after every queued target has been passed to
            // startLogging.
            pendingActions
                .forEach { logAction(it) }
                .also { pendingActions.clear() }
        }
    }

    fun destroy() {
        // The tracker is destroyed only if one exists, but session is nulled either way; the
        // pending queues are left as they are, so calls made afterwards start queuing again.
        if (session != null) {
            MinevelLogger.d("destroy")
            session?.destroy()
        }

        session = null
    }

    /**
     * Before a tracker exists the flag is held for configure(); afterwards it is applied to the
     * tracker at once.
     */
    override fun setDataCollection(enabled: Boolean) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d("set data collection (cache): %b", enabled)
                dataCollectionPending = enabled
            } else {
                MinevelLogger.d("set data collection: %b", enabled)
                session?.setDataCollectionEnabled(enabled)
            }
        }
    }

    override fun startLogging(webView: WebView) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d("start logging (cache): %s", webView)
                pendingWebViews.add(webView)
            } else {
                MinevelLogger.d("start logging: %s", webView)
                // The bridge is enabled only on the forwarding path, so a queued WebView gets it
                // when configure() replays it through this same method.
                Minevel.enableWebSdkBridge(webView)
                session?.startLogging(TrackTarget(webView), webView)
            }
        }
    }

    override fun stopLogging(webView: WebView) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d("stop logging (cache)")
                // Stopping before configure() just drops the WebView from the queue, so it is
                // never started on replay.
                pendingWebViews.remove(webView)
            } else {
                MinevelLogger.d("stop logging")
                session?.stopLogging(TrackTarget(webView))
            }
        }
    }

    /**
     * Stores null as the view, which replaces any scrollable view a three-argument call queued
     * earlier for this activity.
     */
    override fun startLogging(activity: Activity, attributes: Attributes) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d("start logging (cache): %s, %s", activity, attributes)
                pendingActivities[activity] = Pair(null, attributes)
            } else {
                MinevelLogger.d("start logging: %s, %s", activity, attributes)
                session?.startLoggingWithAttributes(TrackTarget(activity), null, attributes)
            }
        }
    }

    override fun startLogging(fragment: Fragment, attributes: Attributes) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d("start logging (cache): %s, %s", fragment, attributes)
                pendingFragments[fragment] = Pair(null, attributes)
            } else {
                MinevelLogger.d("start logging: %s, %s", fragment, attributes)
                session?.startLoggingWithAttributes(TrackTarget(fragment), null, attributes)
            }
        }
    }

    /**
     * Platform fragments are a different type from androidx fragments and so are queued
     * separately, then replayed after them.
     */
    override fun startLogging(fragment: android.app.Fragment, attributes: Attributes) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d("start logging (cache): %s, %s", fragment, attributes)
                pendingNativeFragments[fragment] = Pair(null, attributes)
            } else {
                MinevelLogger.d("start logging: %s, %s", fragment, attributes)
                session?.startLoggingWithAttributes(TrackTarget(fragment), null, attributes)
            }
        }
    }

    /**
     * Same queue-or-forward flow as the two-argument overload, but the scrollable view is kept
     * with the attributes and passed to the tracker.
     */
    override fun startLogging(activity: Activity, scrollableView: View, attributes: Attributes) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d(
                    "start logging (cache): %s, %s, %s",
                    activity,
                    scrollableView,
                    attributes
                )
                pendingActivities[activity] = Pair(scrollableView, attributes)
            } else {
                MinevelLogger.d("start logging: %s, %s, %s", activity, scrollableView, attributes)
                session?.startLoggingWithAttributes(
                    TrackTarget(activity),
                    scrollableView,
                    attributes
                )
            }
        }
    }

    override fun startLogging(fragment: Fragment, scrollableView: View, attributes: Attributes) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d(
                    "start logging (cache): %s, %s, %s",
                    fragment,
                    scrollableView,
                    attributes
                )
                pendingFragments[fragment] = Pair(scrollableView, attributes)
            } else {
                MinevelLogger.d("start logging: %s, %s, %s", fragment, scrollableView, attributes)
                session?.startLoggingWithAttributes(
                    TrackTarget(fragment),
                    scrollableView,
                    attributes
                )
            }
        }
    }

    override fun startLogging(
        fragment: android.app.Fragment,
        scrollableView: View,
        attributes: Attributes
    ) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d(
                    "start logging (cache): %s, %s, %s",
                    fragment,
                    scrollableView,
                    attributes
                )
                pendingNativeFragments[fragment] = Pair(scrollableView, attributes)
            } else {
                MinevelLogger.d("start logging: %s, %s, %s", fragment, scrollableView, attributes)
                session?.startLoggingWithAttributes(
                    TrackTarget(fragment),
                    scrollableView,
                    attributes
                )
            }
        }
    }

    /**
     * Before configure() this removes any queued start for the fragment, with or without a view;
     * afterwards the tracker is told to stop.
     */
    override fun stopLogging(fragment: Fragment) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d("stop logging (cache): %s", fragment)
                pendingFragments.remove(fragment)
            } else {
                MinevelLogger.d("stop logging: %s", fragment)
                session?.stopLogging(TrackTarget(fragment))
            }
        }
    }

    override fun stopLogging(fragment: android.app.Fragment) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d("stop logging (cache): %s", fragment)
                pendingNativeFragments.remove(fragment)
            } else {
                MinevelLogger.d("stop logging: %s", fragment)
                session?.stopLogging(TrackTarget(fragment))
            }
        }
    }

    /**
     * An activity stopped before configure() is removed from the queue, so neither of its start
     * overloads is replayed.
     */
    override fun stopLogging(activity: Activity) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d("stop logging (cache): %s", activity)
                pendingActivities.remove(activity)
            } else {
                MinevelLogger.d("stop logging: %s", activity)
                session?.stopLogging(TrackTarget(activity))
            }
        }
    }

    /**
     * Queued actions are replayed only by configure(); after destroy() they accumulate again until
     * the next configure().
     */
    override fun logAction(action: Action) {
        MinevelUtil.runOnMainThread {
            if (session == null) {
                MinevelLogger.d("log action (cache): %s", action)
                pendingActions.add(action)
            } else {
                MinevelLogger.d("log action: %s", action)
                session?.logAction(action)
            }
        }
    }

    /**
     * Not run through runOnMainThread, and does nothing when no tracker exists; the value is not
     * held for a later configure().
     */
    internal fun setSessionTimeout(timeInSec: Int) {
        session?.setCacheExpiry(timeInSec)
    }

    /**
     * onForeground does nothing; onBackground clears the tracker's cache, and is a no-op when no
     * tracker exists.
     */
    val listener = object : AppStateListener {
        override fun onForeground() {}
        override fun onBackground() {
            session?.clearCache()
        }
    }
}
