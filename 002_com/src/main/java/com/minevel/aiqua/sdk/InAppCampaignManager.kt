/*
 * Keeps a list of in-app campaigns, stores each one's display history as a JSON preference, and
 * shows the first campaign that matches a logged event as an overlay on the current activity.
 * Incoming payloads pass through receiveCampaigns or receiveImmediateCampaign into
 * replaceCampaigns, which merges the stored history and swaps in campaignsById under campaignLock.
 * matchAndDisplay walks that map in insertion order and sets activeCampaign or
 * controlGroupCampaign from the first campaign that passes isCampaignMatched. It then starts a
 * delay timer or startDisplayCoroutine, which downloads images on IO and hands off to
 * displayCampaign on the main thread. Container callbacks then record the display, mark a
 * permanent close, or rematch the event starting after a campaign that failed. A lifecycle
 * listener also queues a one-time push on the first move to the background.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventStore
import com.minevel.aiqua.sdk.inapp.ConditionEvaluator
import com.minevel.aiqua.sdk.inapp.InAppUtils
import com.minevel.aiqua.sdk.inapp.model.Badge
import com.minevel.aiqua.sdk.inapp.model.CampaignList
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.model.InAppContent.InAppContentFactory
import com.minevel.aiqua.sdk.inapp.model.WhenCondition
import com.minevel.aiqua.sdk.inapp.precondition.PreconditionChecker
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector
import com.minevel.common.json.toMap
import com.minevel.internal.util.ImageCache
import com.syleza.sdk.AiqInbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Calendar
import java.util.Collections
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class InAppCampaignManager(private val context: Context) {

    /**
     * Source of logged events; checkPrecondition reads from it the events inside a campaign's
     * precondition time window.
     */
    private val loggedEventDao: LoggedEventStore = LoggedEventStore.getInstance(context)
    /**
     * Preference store read for the first-launch flag, the first-exit push message, the Creative
     * Studio endpoint and the stored campaign history.
     */
    private val campaignRepo: PreferenceStore = PreferenceStore(context)

    /**
     * Guards campaignsById and the display-history changes made in recordCampaignDisplay and
     * saveCampaigns. matchAndDisplay holds it for its whole walk, so replacing the map cannot
     * interleave with a match.
     */
    private val campaignLock: ReentrantLock = ReentrantLock()
    /**
     * Null until the first replaceCampaigns call and again after clearCampaigns. Insertion order
     * is match priority, because matchAndDisplay stops at the first campaign that matches.
     */
    private var campaignsById: LinkedHashMap<Long, InAppContent>? = null

    /**
     * Overlay view currently attached to an activity, or about to be replaced. It carries the
     * campaign, event name and parameters that produced it, so a resume or a failure can reuse
     * them.
     */
    private var inAppContainer: InAppContainer? = null

    /**
     * Last matched non-control-group campaign. It is shown again on activity resume and when
     * visibility is turned back on, and it is cleared only by scheduleCampaignRemoval.
     */
    private var activeCampaign: InAppContent? = null
    /**
     * Set together with activeCampaign on a new match and cleared once its display has been
     * recorded. This makes each match count at most one display, even if the container is rebuilt
     * later.
     */
    private var activeCampaignId: Long? = null
    /**
     * Matched control-group campaign that has not yet been recorded. displayCampaign clears it
     * once the control-group event is logged, and a new non-control-group match also clears it.
     */
    private var controlGroupCampaign: InAppContent? = null

    /**
     * Global display switch. While false, containers are built but not attached, and
     * onCampaignDisplayed skips tracking.
     */
    private var visible = true

    /**
     * Pending delayed display. A new match cancels it, and so does scheduleCampaignRemoval, so at
     * most one delayed display waits at a time.
     */
    private var delayTimer: CountDownTimer? = null

    private val lifecycleListener = object : ApplicationStateDetector.Listener {
        override fun onStateChanged(oldState: ApplicationStateDetector.State, newState: ApplicationStateDetector.State) {
            // Fires only on an actual change into BACKGROUND and only while the first-launch flag
            // is still set. The flag is cleared before the message is read, so this runs at most
            // once, even when no message is stored.
            if (ApplicationStateDetector.State.BACKGROUND == newState
                && oldState != newState
                && campaignRepo.isFirstAppLaunch
            ) {
                campaignRepo.isFirstAppLaunch = false
                val message = campaignRepo.firstExitPush
                if (message.isEmpty()) {
                    return
                }
                MinevelLogger.Loggers.d("first exit push: %s", message)
                // The stored message is passed to NotificationJobIntentService as the "message"
                // extra of an intent with action "QG".
                val intent = Intent(context, NotificationJobIntentService::class.java)
                intent.action = "QG"
                val bundle = Bundle()
                bundle.putString("message", message)
                intent.putExtras(bundle)
                NotificationJobIntentService.enqueue(context, intent)
            }
        }

        // Not part of the listener interface; setCurrentActivity calls it. It shows the current
        // container's campaign again in the resumed activity, unless the activity's class is
        // paused. syncActiveCampaign runs first so the margin, badge and expanded state seen on
        // screen carry over into the rebuilt view.
        fun onActivityResumed(activity: Activity) {
            val inAppContainer = inAppContainer
            if (inAppContainer == null || inAppContainer.campaign == null) {
                MinevelLogger.Loggers.d("activity resumed (no active campaign): %s", activity)
                return
            }
            if (!canDisplayIn(activity)) {
                MinevelLogger.Loggers.d("activity resumed (in app paused): %s, %s", activity, inAppContainer)
                return
            }
            MinevelLogger.Loggers.d("activity resumed: %s, %s", activity, inAppContainer)
            syncActiveCampaign()
            // displayOnResume passes triggeredByCondition = false, so displayCampaign skips its
            // same-campaign check and always builds a new container.
            activity.runOnUiThread { displayOnResume(activity, inAppContainer) }
        }
    }

    /**
     * If the manager is created while the app is in the foreground, the latest activity is treated
     * as resumed right away. The listener is registered after that, for later state changes.
     */
    init {
        if (ApplicationStateDetector.getInstance().state == ApplicationStateDetector.State.FOREGROUND) {
            val activityRef = ApplicationStateDetector.getInstance().latestActivity
            val activity = activityRef?.get()
            if (activity != null) {
                setCurrentActivity(activity)
            }
        }
        ApplicationStateDetector.getInstance().addListener(lifecycleListener)
    }

    /**
     * Routes InAppContainer events to tracking, permanent close and failure handling.
     */
    private val containerListener = object : InAppContainer.ContainerListener {
        override fun onDisplayed(notificationId: Long, type: Int) {
            onCampaignDisplayed(notificationId, type)
        }

        override fun onDismissed(view: View, notificationId: Long) {
            onCloseCustomPermanently(view, notificationId)
        }

        override fun onFailed(view: View, notificationId: Long, error: InAppError?, errorProperties: Map<String, Any?>?) {
            onCloseCampaign(view, notificationId, error, errorProperties)
        }

        fun onCampaignDisplayed(notificationId: Long, type: Int) {
            MinevelLogger.Loggers.d("onCampaignDisplayed: %d, visible: %s", notificationId, visible)
            // Display tracking is skipped while visibility is off, because the container is then
            // never attached.
            if (visible) {
                trackCampaignDisplayed(context, notificationId, type)
            }
        }

        // Sets closePermanent on the stored campaign, not on the displayed clone, and saves it.
        // isCampaignMatched then rejects that campaign from now on. An id missing from the map is
        // ignored.
        fun onCloseCustomPermanently(view: View, notificationId: Long) {
            MinevelLogger.Loggers.d("onCloseCustomInAppPermanently: %s, %s", notificationId, view)
            campaignLock.withLock {
                campaignsById?.get(notificationId)?.let {
                    it.closePermanent = true
                    saveCampaigns()
                }
            }
        }

        fun onCloseCampaign(view: View, notificationId: Long, error: InAppError?, errorProperties: Map<String, Any?>?) {
            // A null error is an ordinary close handled by InAppUtils. Any error is reported as a
            // display failure instead.
            when (error) {
                null -> InAppUtils.handleCampaignClosed(view.context, notificationId)
                else -> trackDisplayFailure(notificationId, error, errorProperties)
            }

            // Only a close from the container's own campaign tears down the display state. On
            // error, it also retries the same event starting after the failed campaign; the return
            // leaves onCloseCampaign. A close from any other campaign is only logged.
            inAppContainer?.campaign?.apply {
                if (notificationId == this.notificationId) {
                    MinevelLogger.Loggers.d("onClose: %s, %s", inAppContainer?.campaign?.notificationId, error)
                    // Event name and parameters are read before scheduleCampaignRemoval, which
                    // queues the clearing of inAppContainer.
                    val eventName = inAppContainer?.eventName
                    val eventParameters = inAppContainer?.eventParameters
                    scheduleCampaignRemoval()
                    if (error != null) {
                        rematchAndDisplay(notificationId, eventName, eventParameters)
                    }
                    return
                }
            }

            MinevelLogger.Loggers.d(
                "onClose (inactive): %d, %s, %s",
                notificationId, inAppContainer?.campaign?.notificationId, error
            )
        }
    }

    /**
     * The reason string goes into failure events as "reason". fromReason maps an exception message
     * that equals one of these strings back to its error; for example "invalid_campaign_icon"
     * gives INVALID_CAMPAIGN_ICON, and any other text gives null.
     */
    enum class InAppError(val reason: String) {
        INVALID_CAMPAIGN_PAYLOAD("invalid_campaign_payload"),
        INVALID_CAMPAIGN_ICON("invalid_campaign_icon"),
        INVALID_CAMPAIGN_IMAGE("invalid_campaign_image"),
        DISPLAY_CAMPAIGN_EXCEPTION("display_campaign_exception"),
        DISPLAY_CAMPAIGN_ERROR("display_campaign_error"),
        DISPLAY_CAMPAIGN_NO_ACTIVITY("display_campaign_no_activity"),
        SETUP_CAMPAIGN_EXCEPTION("setup_campaign_exception"),
        GIOSG_ERROR_TIMEOUT("giosg_timed_out"),
        MISSING_CSTUDIO_ENDPOINT("missing_cstudio_endpoint");

        companion object ErrorLookup {
            @JvmStatic
            fun fromReason(reason: String?): InAppError? {
                return values().find { it.reason == reason }
            }
        }
    }
    /**
     * typeId is compared with InAppContent.type. fromId returns null for unknown ids, and
     * receiveCampaigns and displayCampaign drop such campaigns.
     */
    enum class CampaignType(val typeId: Int) {
        ControlGroup(0),
        Floating(1),
        Image(2),
        Sized(3),
        Inbox(4),
        Html(5),
        CreativeStudio(6);

        companion object CampaignTypeLookup {
            @JvmStatic
            fun fromId(id: Int): CampaignType? {
                return values().find { it.typeId == id }
            }
        }
    }

    interface InAppCallback {
        fun onError(throwable: Throwable)
        fun onDisplayed()
        /**
         * Both close arguments default to null, which is how an ordinary close without an error is
         * reported.
         */
        fun onClosed(error: InAppError? = null, errorProperties: Map<String, Any?>? = null)
        fun onDismissed()
    }

    companion object InAppCompanion {
        /**
         * Activity canonical names in which campaigns must not be shown, shared by every manager
         * instance. The set is synchronized because canDisplayIn may read it off the main thread.
         */
        private val pausedActivities = Collections.synchronizedSet(mutableSetOf<String?>())

        /**
         * Reads the history format keyed by notification id as a string. Each entry is parsed in
         * its own try, so a bad key or body is logged and skipped; for example, with keys "12" and
         * "x", only 12 is kept.
         */
        fun loadHistoryFromJson(jsonObject: JSONObject): LinkedHashMap<Long, InAppContent> {
            val campaigns = LinkedHashMap<Long, InAppContent>()
            try {
                val it = jsonObject.keys()
                while (it.hasNext()) {
                    try {
                        val key = it.next() as String
                        campaigns[key.toLong()] = InAppContentFactory.parse(jsonObject.getJSONObject(key))
                    } catch (e: Throwable) {
                        MinevelLogger.Loggers.e(e, "Load history campaigns from JSONObject failed.")
                    }
                }
            } catch (e: Throwable) {
                MinevelLogger.Loggers.e(e, "Load history campaigns from JSONObject failed.")
            }
            return campaigns
        }

        /**
         * Reads the array history format, taking each entry's id from its "notificationId" field.
         * Entries that fail to parse are skipped. A repeated id keeps the later value in the
         * earlier position.
         */
        fun loadHistoryFromArray(jsonArray: JSONArray): LinkedHashMap<Long, InAppContent> {
            val campaigns = LinkedHashMap<Long, InAppContent>()
            val length = jsonArray.length()
            for (i in 0 until length) {
                try {
                    val jsonObject = jsonArray.getJSONObject(i)
                    campaigns[jsonObject.getLong("notificationId")] = InAppContentFactory.parse(jsonObject)
                } catch (e: Throwable) {
                    MinevelLogger.Loggers.e(e, "Load history campaigns from JSONArray failed.")
                }
            }
            return campaigns
        }

        @JvmStatic
        fun pauseActivity(activityClass: Class<*>?) {
            // A null class, or one without a canonical name such as an anonymous class, is
            // ignored. The add runs on the main thread.
            activityClass?.canonicalName?.let { activityName ->
                MinevelUtil.runOnMainThread {
                    MinevelLogger.Loggers.d("pauseInAppCampaigns: %s", activityName)
                    pausedActivities.add(activityName)
                }
            }
        }
    }

    /**
     * On IO, requests the icon (except for control groups) and the hero background image, and
     * reports each failure. After any failure it stops there, and it retries the event only if
     * this campaign is still the active one, so a newer match is not disturbed. Otherwise, on the
     * main thread it checks for an activity, visibility, a paused activity, and that the campaign
     * is still active before displaying it.
     */
    private fun startDisplayCoroutine(inAppCampaign: InAppContent, eventName: String?, eventParameters: JSONObject?) {
        CoroutineScope(Dispatchers.IO).launch {
            var downloadFailed = false
            // An unknown type is not ControlGroup, so its icon is still requested here;
            // displayCampaign rejects it later.
            val campaignType = CampaignType.fromId(inAppCampaign.type)
            if (campaignType != CampaignType.ControlGroup) {
                val file = ImageCache.downloadFile(context, inAppCampaign.icon)
                if (file == null) {
                    MinevelLogger.Loggers.d("display campaign but invalid icon: %s", inAppCampaign.icon)
                    trackDisplayFailure(inAppCampaign.notificationId, InAppError.INVALID_CAMPAIGN_ICON)
                    downloadFailed = true
                }
            }
            val imageUrl = inAppCampaign.fbCreative?.fbPushCard?.hero?.background?.url
            if (imageUrl != null) {
                val imageFile = ImageCache.downloadFile(context, imageUrl)
                if (imageFile == null) {
                    MinevelLogger.Loggers.d("display campaign but invalid image: %s", imageUrl)
                    trackDisplayFailure(inAppCampaign.notificationId, InAppError.INVALID_CAMPAIGN_IMAGE)
                    downloadFailed = true
                }
            }

            if (downloadFailed) {
                if (activeCampaign?.notificationId == inAppCampaign.notificationId) {
                    rematchAndDisplay(inAppCampaign.notificationId, eventName, eventParameters)
                }
                return@launch
            }

            withContext(Dispatchers.Main) {
                val activity = ApplicationStateDetector.getInstance().latestActivity?.get()
                if (activity == null) {
                    MinevelLogger.Loggers.d(
                        "match and display but no activity: %s, %s, %s",
                        inAppCampaign, eventName, eventParameters
                    )
                    trackDisplayFailure(inAppCampaign.notificationId, InAppError.DISPLAY_CAMPAIGN_NO_ACTIVITY)
                } else if (!visible) {
                    MinevelLogger.Loggers.d(
                        "display campaign but campaign visibility is disabled: %d", inAppCampaign.notificationId
                    )
                } else if (!canDisplayIn(activity)) {
                    MinevelLogger.Loggers.d(
                        "display campaign but campaign not resumed: %s, %d",
                        activity, inAppCampaign.notificationId
                    )
                } else if (campaignType != CampaignType.ControlGroup && activeCampaign?.notificationId != inAppCampaign.notificationId) {
                    MinevelLogger.Loggers.d(
                        "display campaign but not active campaign: %s, %d",
                        activeCampaign?.notificationId, inAppCampaign.notificationId
                    )
                } else {
                    displayCampaign(activity, inAppCampaign, true, eventName, eventParameters)
                }
            }
        }
    }

    /**
     * Marks the campaign shown, saves its id as the last notification, appends the current time to
     * its history, and persists everything. put writes this object back into the map; if the id
     * had been dropped since the match, it is appended at the end. When the map is null, nothing
     * is stored.
     */
    private fun recordCampaignDisplay(inAppCampaign: InAppContent) {
        MinevelLogger.Loggers.d("update campaign status and count: %d", inAppCampaign.notificationId)
        inAppCampaign.shown = true
        AiquaSdk.saveLastNotification(context, inAppCampaign.notificationId)
        campaignLock.withLock {
            inAppCampaign.displayHistory.add(System.currentTimeMillis())
            campaignsById?.put(inAppCampaign.notificationId, inAppCampaign)
            saveCampaigns()
        }
    }

    /**
     * Counts calendar days between two instants in the given time zone. Both instants are moved to
     * local midnight and the difference is rounded, which absorbs 23- or 25-hour days at DST
     * changes. For example, 23:30 on one day to 00:10 on the next gives 1, and two times on the
     * same day give 0. The result is negative when end is before start.
     */
    fun daysBetween(startTimestamp: Long, endTimestamp: Long, timeZone: TimeZone = TimeZone.getDefault()): Long {
        val from = Calendar.getInstance(timeZone).apply {
            timeInMillis = startTimestamp
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val to = Calendar.getInstance(timeZone).apply {
            timeInMillis = endTimestamp
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val diff = (to.timeInMillis - from.timeInMillis)
        val days = Math.round(diff.toDouble() / TimeUnit.DAYS.toMillis(1L))
        return days
    }

    /**
     * Posts to the main thread the removal of the current container from its parent, if it has
     * one, and clears the field.
     */
    private fun detachContainerAsync() {
        MinevelUtil.runOnMainThread {
            val existingView = inAppContainer
            if (existingView != null && existingView.parent is ViewGroup) {
                (existingView.parent as ViewGroup).removeView(existingView)
            }
            inAppContainer = null
        }
    }

    private fun attachContainer(activity: Activity, newInAppContainer: InAppContainer) {
        // The field is set even when the activity has no content view, so later removal and sync
        // still refer to this container.
        inAppContainer = newInAppContainer
        val contentView = activity.window.decorView.findViewById<ViewGroup?>(android.R.id.content)
        if (contentView != null) {
            contentView.addView(inAppContainer)
        } else {
            MinevelLogger.Loggers.d("attach in-app view but not content view: %s", activity)
        }
    }

    /**
     * Shows activeCampaign rather than the container's campaign. The container's event name and
     * parameters are passed on so a later failure can still rematch that event.
     */
    private fun displayOnResume(activity: Activity, latestFloatingContainer: InAppContainer) {
        displayCampaign(activity, activeCampaign, false, latestFloatingContainer.eventName, latestFloatingContainer.eventParameters)
    }

    /**
     * Checks, in order: the time window (seconds), show-once, permanent close, maximum count,
     * event condition, the minute interval since the last display, the per-cycle cap, and finally
     * preconditions. The first failing check returns false with a log naming it. Any exception
     * also counts as not matched.
     */
    private fun isCampaignMatched(eventName: String?, eventParameters: JSONObject?, campaign: InAppContent): Boolean {
        return try {
            // check start/end timestamps
            val start = campaign.startTime
            val end = campaign.endTime
            val now = AiquaSdk.currentTimeSeconds()
            // Both bounds are inclusive: a campaign with start 100 and end 200 matches at 100 and
            // at 200, and not at 201.
            if (now in start..end) {
                // check show once
                val showOnce = campaign.showOnce
                val shown = campaign.shown
                if (showOnce && shown) {
                    MinevelLogger.Loggers.d("not matched (show once): %s, %s, %s", campaign, eventName, eventParameters)
                    return false
                }

                // check close permanently
                val closePermanently = campaign.closePermanent
                if (closePermanently) {
                    MinevelLogger.Loggers.d(
                        "not matched (close permanently): %s, %s, %s",
                        campaign, eventName, eventParameters
                    )
                    return false
                }

                // check max times
                val maxTimes = campaign.maxNumTimesToShow
                val displayHistory = campaign.displayHistory
                val displayCount = displayHistory.size
                // -1 means unlimited. With maxTimes 3 and three recorded displays, the campaign is
                // rejected; with two, it continues.
                if (maxTimes != -1 && maxTimes <= displayCount) {
                    MinevelLogger.Loggers.d(
                        "not matched (max times): %d, %d, %s, %s, %s",
                        displayCount, maxTimes, campaign, eventName, eventParameters
                    )
                    return false
                }

                // check custom condition
                if (!matchesWhenCondition(eventName, campaign.whenCond, eventParameters)) {
                    MinevelLogger.Loggers.d("not matched (condition): %s, %s, %s", campaign, eventName, eventParameters)
                    return false
                }

                // check cycle
                val dayInterval = campaign.cycle
                // Minutes to milliseconds; for example, msgInterval 5 gives 300000 ms.
                val displayInterval = campaign.msgInterval * 60000 // in minutes
                val nowMillis = System.currentTimeMillis()

                // A campaign never displayed has no interval or cap to test, so only the
                // precondition decides.
                if (displayCount == 0) {
                    if (checkPrecondition(campaign)) {
                        return true
                    }
                    MinevelLogger.Loggers.d(
                        "not matched (precondition, no history): %s, %s, %s",
                        campaign, eventName, eventParameters
                    )
                    return false
                }

                // check last interval tolerance
                val lastDisplayed = displayHistory[displayCount - 1]
                if (nowMillis - lastDisplayed < displayInterval) {
                    MinevelLogger.Loggers.d(
                        "not matched (display interval): %d, %d, %d, %s, %s, %s",
                        nowMillis, lastDisplayed, displayInterval,
                        campaign, eventName, eventParameters
                    )
                    return false
                }

                // check total cap
                val total: Int = campaign.frequency
                if (total == 0) {
                    if (checkPrecondition(campaign)) {
                        return true
                    }
                    MinevelLogger.Loggers.d(
                        "not matched (precondition, no total cap): %s, %s, %s",
                        campaign, eventName, eventParameters
                    )
                    return false
                }
                if (displayCount < total) {
                    if (checkPrecondition(campaign)) {
                        return true
                    }
                    MinevelLogger.Loggers.d(
                        "not matched (precondition, total cap): %d, %d, %s, %s, %s",
                        displayCount, total, campaign, eventName, eventParameters
                    )
                    return false
                }

                val firstDisplayed = displayHistory[displayCount - total]
                val days = daysBetween(firstDisplayed, nowMillis)
                // min interval tolerance
                if (days < dayInterval) {
                    MinevelLogger.Loggers.d(
                        "not matched (daily cap): %d, %d, %d, %s, %s, %s",
                        nowMillis, firstDisplayed, dayInterval,
                        campaign, eventName, eventParameters
                    )
                    return false
                }

                // check precondition
                if (checkPrecondition(campaign)) {
                    true
                } else {
                    MinevelLogger.Loggers.d("not matched (precondition): %s, %s, %s", campaign, eventName, eventParameters)
                    false
                }
            } else {
                MinevelLogger.Loggers.d(
                    "not matched (expiry check): %d, %d, %d, %s, %s, %s",
                    now, start, end, campaign, eventName, eventParameters
                )
                return false
            }
        } catch (e: Throwable) {
            MinevelLogger.Loggers.e(e, "match and display exception: %s, %s, %s", campaign, eventName, eventParameters)
            false
        }
    }

    /**
     * Requires an exact event-name match, with null equal to null. A blank operator or an empty
     * condition list matches. Missing parameters log "inapp_param_missing" and fail. The operator
     * is lowercased, so "AND" behaves as "and": every condition must hold for "and", and one is
     * enough for "or". Any other operator goes through the loop without effect and ends as a
     * match.
     */
    private fun matchesWhenCondition(eventName: String?, whenCond: WhenCondition, eventParameters: JSONObject?): Boolean {
        whenCond.run {
            if (this@run.eventName != eventName) {
                return false
            }

            val operator = operator.lowercase()
            if (operator.isBlank()) {
                return true
            }

            val conditions = conditions
            if (conditions.isEmpty()) {
                return true
            }

            if (eventParameters == null) {
                SdkCoordinator.getInstance(context).logEvent("inapp_param_missing")
                return false
            }

            val evaluator = ConditionEvaluator()

            for (condition in conditions) {
                val result = evaluator.evaluate(condition, eventParameters)
                if (operator == "and") {
                    if (!result) {
                        return false
                    }
                } else if (operator == "or") {
                    if (result) {
                        return true
                    }
                }
            }

            // with "or", none of the conditions matched
            return operator != "or"
        }
    }

    /**
     * A campaign without preconditions passes. Otherwise only events logged within
     * timeRange.duration milliseconds before now are given to PreconditionChecker.
     */
    private fun checkPrecondition(inAppContent: InAppContent): Boolean {
        val preconditions = inAppContent.preconditions ?: return true
        val timeRange = preconditions.timeRange
        val since = System.currentTimeMillis() - timeRange.duration
        val events = loggedEventDao.getEventsSince(since)

        val checker = PreconditionChecker(preconditions, ConditionEvaluator())
        return checker.matches(events)
    }

    /**
     * An empty stored value becomes "[]", which yields an empty map. The first JSON token decides
     * between the object and array formats. Any other value, or a parse error, yields an empty
     * map, so the stored history is then not merged.
     */
    private fun loadCampaignHistory(): LinkedHashMap<Long, InAppContent> {
        var campaignIdentifier = campaignRepo.campaignIdentifier
        if (campaignIdentifier.isEmpty()) {
            campaignIdentifier = "[]"
        }
        try {
            val value = JSONTokener(campaignIdentifier).nextValue()
            if (value is JSONObject) {
                return loadHistoryFromJson(JSONObject(campaignIdentifier))
            }
            if (value is JSONArray) {
                return loadHistoryFromArray(JSONArray(campaignIdentifier))
            }
        } catch (e: Throwable) {
            MinevelLogger.Loggers.e(e, "Parse JSONString failed.")
        }
        return LinkedHashMap()
    }

    /**
     * When the stored messageNo is higher, the incoming campaign counts as older and is dropped
     * (null). When it is equal or higher, the incoming object takes over shown, display history
     * and permanent close. Example: stored 5 with incoming 4 gives null; incoming 5 or 6 keeps the
     * counts.
     */
    private fun mergeCampaignHistory(campaign: InAppContent, previousCampaign: InAppContent): InAppContent? {
        return if (previousCampaign.messageNo > campaign.messageNo) {
            // old/invalid
            null
        } else {
            // copy over
            campaign.shown = previousCampaign.shown
            campaign.displayHistory.clear()
            campaign.displayHistory.addAll(previousCampaign.displayHistory)
            campaign.closePermanent = previousCampaign.closePermanent
            campaign
        }
    }

    /**
     * Does nothing while the map is null. It cleans each campaign's history in place on the live
     * objects, then writes the whole map as a JSON array under "campaignIdentifier". A campaign
     * whose toJson throws is left out of the saved string, so its history is absent on the next
     * load.
     */
    private fun saveCampaigns() {
        val currentCampaigns = campaignsById ?: return

        val campaignArray = JSONArray()
        for ((_, value) in currentCampaigns) {
            val now = System.currentTimeMillis()
            val displayHistory = value.displayHistory.toMutableList()
            value.displayHistory.clear()
            for (date in displayHistory) {
                // Future timestamps are dropped. Such an entry would make `nowMillis - lastDisplayed`
                // negative, which would fail the display-interval check until the clock passed it.
                // Callers hold `campaignLock`.
                if (date > now) {
                    MinevelLogger.Loggers.d(
                        "update campaign history [%d] removing invalid record: %d",
                        value.notificationId,
                        date
                    )
                } else {
                    value.displayHistory.add(date)
                }
            }
            try {
                campaignArray.put(value.toJson())
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "convert to campaign json failed: %s", value)
            }
        }

        AiquaSdk.setStringPreference("campaignIdentifier", campaignArray.toString(), context)
    }

    /**
     * Builds the new map in the order of campaignList, merging history from the persisted string
     * rather than from the in-memory map. Campaigns missing from the list are dropped. The icon
     * and image requests run on the caller's thread. An entry that throws is logged and skipped.
     * The lock is taken briefly per campaign for the identity check, and again for the final swap
     * and save.
     */
    private fun replaceCampaigns(campaignList: List<InAppContent>) {
        val history = loadCampaignHistory()

        val updatedCampaignList = LinkedHashMap<Long, InAppContent>()
        for (campaign in campaignList) {
            try {
                val previousCampaign = history[campaign.notificationId]
                // An id already in history keeps its counts, unless the stored version has a
                // higher messageNo, in which case the incoming campaign is skipped.
                val updatedCampaign = when {
                    previousCampaign != null -> {
                        val mergeResult = mergeCampaignHistory(campaign, previousCampaign)
                        if (null == mergeResult) {
                            MinevelLogger.Loggers.d(
                                "add campaign but conflict with history: %d, %d, %s, %s",
                                campaign.messageNo,
                                previousCampaign.messageNo,
                                campaign, previousCampaign
                            )
                            continue
                        }
                        mergeResult
                    }
                    else -> campaign
                }

                // A positive margin is treated as dp and converted to pixels. A value of 0 or less,
                // or a campaign already stored (and so already in pixels), is left as is.
                if (updatedCampaign.margin > 0 &&
                    campaignLock.withLock { campaignsById?.get(campaign.notificationId) } !== campaign
                ) {
                    updatedCampaign.margin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, updatedCampaign.margin, context.resources.displayMetrics
                    )
                }

                // check icon
                val campaignType = CampaignType.fromId(updatedCampaign.type)
                // Control groups show nothing, so no images are needed. For other types, the icon
                // and hero image are requested ahead of display and the results are ignored. A
                // failed request does not drop the campaign; startDisplayCoroutine requests them
                // again and checks then.
                when (campaignType) {
                    CampaignType.ControlGroup -> {
                        updatedCampaignList[updatedCampaign.notificationId] = updatedCampaign
                        MinevelLogger.Loggers.d("add campaign (control group): %s", campaign)
                    }
                    else -> {
                        val downloader = ImageCache
                        downloader.downloadFile(context, updatedCampaign.icon)
                        updatedCampaign.fbCreative?.fbPushCard?.hero?.background?.url?.let { imageUrl ->
                            downloader.downloadFile(context, imageUrl)
                        }
                        updatedCampaignList[updatedCampaign.notificationId] = updatedCampaign
                        MinevelLogger.Loggers.d("add campaign: %s", campaign)
                    }
                }
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "add campaign failed: %s", campaign)
            }
        }
        campaignLock.withLock {
            this.campaignsById = updatedCampaignList
            saveCampaigns()
        }
    }

    /**
     * Needs a non-empty event name. Passing the failed id as ignored makes matching resume with
     * the campaigns after it in map order.
     */
    private fun rematchAndDisplay(notificationId: Long, eventName: String?, eventParameters: JSONObject?) {
        if (null == eventName || eventName.isEmpty()) {
            return
        }
        MinevelLogger.Loggers.d("re-match and display: %s, %s, %s", notificationId, eventName, eventParameters)
        matchAndDisplay(eventName, eventParameters, notificationId)
    }

    /**
     * Always sends notificationId, adds "reason" when an error is given, then copies the extra
     * properties, which can overwrite either key. Logged as "qg_inapp_failed".
     */
    private fun trackDisplayFailure(notificationId: Long, error: InAppError?, errorProperties: Map<String, Any?>? = null) {
        val details = JSONObject().put("notificationId", notificationId)
        if (error != null) {
            details.put("reason", error.reason)
        }
        if (errorProperties != null) {
            for ((key, value) in errorProperties) {
                details.put(key, value)
            }
        }

        SdkCoordinator.getInstance(context).logEventWithInfo("qg_inapp_failed", details)
    }

    /**
     * When activeCampaignId is null, the display was already counted, for example after a resume
     * or a visibility toggle, and nothing happens. When it holds a different id, the call is
     * logged and ignored. When both ids match, the event is logged on the main handler, the
     * display is recorded, and the id is cleared.
     */
    private fun trackCampaignDisplayed(context: Context, notificationId: Long, type: Int) {
        if (activeCampaignId != notificationId) {
            if (activeCampaignId != null) {
                MinevelLogger.Loggers.d(
                    "handle campaign displayed event but not unhandled active campaign: %d, %d",
                    notificationId, activeCampaignId
                )
                return
            }
        } else if (activeCampaign?.notificationId != notificationId) {
            MinevelLogger.Loggers.d(
                "handle campaign displayed event but not active campaign: %d, %s",
                notificationId, activeCampaign?.notificationId
            )
            return
        } else {
            activeCampaign?.let { campaign ->
                MinevelUtil.postMainHandler {
                    InAppUtils.logCampaignEvent(context, "qg_inapp_displayed", notificationId, type)
                }
                recordCampaignDisplay(campaign)
                activeCampaignId = null
            }
        }
    }

    /**
     * Runs only when the container shows the active campaign. activeCampaign becomes the
     * container's copy, carrying the top margin of whichever view exists (checked floating, then
     * sized, then HTML), its badge and its expanded state. With none of the three views present,
     * the margin becomes 0. The margin is stored in pixels.
     */
    private fun syncActiveCampaign() {
        inAppContainer?.let { container ->
            val latestActive = activeCampaign
            if (latestActive != null && container.campaign?.notificationId == latestActive.notificationId) {
                var topMargin = 0
                var badge: Badge? = null

                val floating = container.floatingView
                if (floating != null) {
                    topMargin = floating.getTopMargin()
                    badge = floating.getCampaign().badge
                } else {
                    val sized = container.sizedView
                    if (sized != null) {
                        topMargin = sized.getTopMargin()
                        badge = sized.badge.campaign.badge
                    } else {
                        val html = container.htmlView
                        if (html != null) {
                            topMargin = html.getTopMargin()
                            badge = html.badge.campaign.badge
                        }
                    }
                }
                activeCampaign = container.campaign
                activeCampaign?.margin = topMargin.toFloat()
                if (badge != null) {
                    activeCampaign?.badge = badge
                }
                activeCampaign?.expanded = container.getExpandStatus()
            }
        }
    }

    /**
     * Returns whether a campaign matched; the display itself happens later on the main thread. The
     * lock is held for the whole walk. When ignoredNotificationId is in the map, every campaign up
     * to and including it is skipped. With order [A, B, C] and B ignored, only C is evaluated;
     * with an id not in the map, all are evaluated.
     */
    @JvmOverloads
    fun matchAndDisplay(eventName: String, parameters: JSONObject?, ignoredNotificationId: Long? = null): Boolean =
        campaignLock.withLock {
            val campaigns = campaignsById
            if (campaigns.isNullOrEmpty()) {
                MinevelLogger.Loggers.d(
                    "match and display but no campaigns: %s, %s, %s", eventName, parameters, ignoredNotificationId
                )
                return false
            }

            MinevelLogger.Loggers.d(
                "start match and display: %s, %s, %s", eventName, parameters, ignoredNotificationId
            )
            // Starts true only when the ignored id exists, so an unknown id skips nothing.
            var triggeredIgnoredCampaign = ignoredNotificationId != null && campaigns.containsKey(ignoredNotificationId)

            var matched = false
            for (campaign in campaigns.values) {
                val campaignNotificationId = campaign.notificationId
                if (ignoredNotificationId != null && ignoredNotificationId == campaignNotificationId) {
                    MinevelLogger.Loggers.d(
                        "not matched (ignored): %s, %s, %s, %s", campaign, eventName, parameters, ignoredNotificationId
                    )
                    // Once the ignored campaign is reached, the campaigns after it are evaluated
                    // normally.
                    triggeredIgnoredCampaign = false
                    continue
                }

                // campaigns before the ignored one are skipped
                if (triggeredIgnoredCampaign) {
                    MinevelLogger.Loggers.d(
                        "not matched (skip): %s, %s, %s, %s", campaign, eventName, parameters, ignoredNotificationId
                    )
                    continue
                }

                // check time/cycle/condition
                if (!isCampaignMatched(eventName, parameters, campaign)) {
                    continue
                }

                val type = CampaignType.fromId(campaign.type)
                if (type == CampaignType.ControlGroup) {
                    // A different control group replaces the held one. The same one is kept, and
                    // its display is arranged again below.
                    if (!InAppContent.InAppContentFactory.isSameInApp(controlGroupCampaign, campaign)) {
                        MinevelLogger.Loggers.d(
                            "campaign matched (control group): %s, %s, %s, %s",
                            campaign, eventName, parameters, ignoredNotificationId
                        )
                        controlGroupCampaign = campaign
                    } else {
                        MinevelLogger.Loggers.d(
                            "campaign matched (control group, same): %s, %s, %s, %s",
                            campaign, eventName, parameters, ignoredNotificationId
                        )
                    }
                } else if (!InAppContent.InAppContentFactory.isSameInApp(activeCampaign, campaign)) {
                    MinevelLogger.Loggers.d(
                        "campaign matched: %s, %s, %s, %s",
                        campaign, eventName, parameters, ignoredNotificationId
                    )
                    // A new active match also drops any pending control group, so setVisible will
                    // not show a stale one.
                    activeCampaign = campaign
                    activeCampaignId = campaign.notificationId
                    controlGroupCampaign = null
                } else {
                    MinevelLogger.Loggers.d(
                        "campaign matched (same): %s, %s, %s, %s",
                        campaign, eventName, parameters, ignoredNotificationId
                    )
                }

                // A match that is the same as before still arranges a display; displayCampaign
                // later suppresses it if the container already shows that campaign.
                MinevelUtil.runOnMainThread {
                    delayTimer?.cancel()

                    // delayTime is in seconds; for example, 3 gives a 3000 ms timer, while 0 or
                    // less displays without waiting.
                    val delay = campaign.delayTime * 1000L
                    MinevelLogger.Loggers.d("arrange display matched campaign: %d, %s, %s, %s", delay, campaign, eventName, parameters)
                    if (delay > 0) {
                        delayTimer = DisplayDelayTimer(delay, campaign, eventName, parameters).apply {
                            start()
                        }
                    } else {
                        startDisplayCoroutine(campaign, eventName, parameters)
                    }
                }

                matched = true
                break
            }

            if (!matched) {
                MinevelLogger.Loggers.d(
                    "finish match and display (not matched): %s, %s, %s",
                    eventName, parameters, ignoredNotificationId
                )
            }

            matched
        }

    /**
     * Reads the "inapp" object and sorts each entry. An id of -1 is reported and dropped, unknown
     * types and ended campaigns are dropped, and Inbox entries go to the inbox list, never to
     * matching. Creative Studio campaigns need a stored endpoint. Other campaigns are kept even
     * before their start time, which isCampaignMatched checks later. An entry that throws is
     * logged and skipped.
     */
    fun receiveCampaigns(jsonObject: JSONObject) {
        val payload = jsonObject.optJSONObject("inapp")
        if (payload == null) {
            MinevelLogger.Loggers.d("receive campaigns but invalid payload: %s", jsonObject)
            return
        }

        val campaignList = CampaignList.factory.fromJson(payload)
        MinevelLogger.Loggers.d("receive campaigns: %d", campaignList.campaigns.size)

        val updatedCampaignList = mutableListOf<InAppContent>()
        val updatedInboxList = HashMap<String, AiqInbox>()
        val currentTime = AiquaSdk.currentTimeSeconds()
        for (campaign in campaignList.campaigns) {
            try {
                when {
                    ((campaign.inApp.notificationId == -1L)) -> {
                        MinevelLogger.Loggers.d("receive campaign but invalid notification id: %s", campaign)
                        trackDisplayFailure(-1, InAppError.INVALID_CAMPAIGN_PAYLOAD)
                    }
                    else -> {
                        val inAppCopy = campaign.inApp
                        val type = CampaignType.fromId(inAppCopy.type)
                        when {
                            (type == null) -> {
                                MinevelLogger.Loggers.d("receive campaign but invalid type: %s", inAppCopy)
                            }
                            (currentTime >= inAppCopy.endTime) -> {
                                MinevelLogger.Loggers.d("receive campaign but ended: %s", inAppCopy)
                            }
                            else -> {
                                when (type) {
                                    CampaignType.Inbox -> when {
                                        (updatedInboxList.size >= AiqInbox.getRecordLimit()) -> {
                                            MinevelLogger.Loggers.d("receive campaign (inbox) but reach limit: %s", inAppCopy)
                                        }
                                        (currentTime < inAppCopy.startTime) -> {
                                            MinevelLogger.Loggers.d("receive campaign (inbox) but not started: %s", inAppCopy)
                                        }
                                        (currentTime >= inAppCopy.endTime) -> {
                                            MinevelLogger.Loggers.d("receive campaign (inbox) but expired: %s", inAppCopy)
                                        }
                                        else -> {
                                            val inboxIdentifier = inAppCopy.notificationId.toString()
                                            val inbox = AiqInbox.convertToAiqInbox(inAppCopy)
                                            updatedInboxList[inboxIdentifier] = inbox
                                        }
                                    }
                                    CampaignType.CreativeStudio -> {
                                        // must have a valid cstudio endpoint
                                        val endpoint = campaignRepo.creativeStudioEndpoint
                                        when {
                                            (endpoint.isNullOrEmpty()) -> {
                                                MinevelLogger.Loggers.d("receive cs campaign but no endpoint: %s", inAppCopy)
                                                trackDisplayFailure(campaign.notificationId, InAppError.MISSING_CSTUDIO_ENDPOINT)
                                            }
                                            else -> {
                                                updatedCampaignList.add(inAppCopy)
                                            }
                                        }
                                    }
                                    else -> {
                                        updatedCampaignList.add(inAppCopy)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "process campaign failed: %s", campaign)
            }
        }

        // The filtered list replaces the whole campaign map; the inbox list is handed to AiqInbox
        // separately.
        replaceCampaigns(updatedCampaignList)

        AiqInbox.updateInboxes(context, updatedInboxList)
    }

    /**
     * Parses the campaign, then on IO requests its icon, reporting but not rejecting a failure.
     * The new campaign is placed first, followed by the existing ones, and the list goes through
     * replaceCampaigns. Back on the main thread, it matches the event "aiq_immediate_campaign"
     * with display=immediately. Being first, the new campaign wins if its condition accepts that
     * event.
     */
    fun receiveImmediateCampaign(jsonObject: JSONObject) {
        MinevelLogger.Loggers.d("receive campaign (immediate): %s", jsonObject)
        val inAppContent = InAppContentFactory.parse(jsonObject)

        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                val downloader = ImageCache
                if (downloader.downloadFile(context, inAppContent.icon) == null) {
                    trackDisplayFailure(inAppContent.notificationId, InAppError.INVALID_CAMPAIGN_ICON)
                }

                // The new campaign goes in before `putAll` and again after it. If the same id
                // already exists, the new value is kept and the LinkedHashMap keeps the first
                // position.
                val currentCampaignsById = LinkedHashMap<Long, InAppContent>()
                currentCampaignsById[inAppContent.notificationId] = inAppContent
                campaignLock.withLock {
                    // Existing campaigns are passed back as the same objects, so replaceCampaigns
                    // sees them as already stored and does not convert their margins again.
                    val campaigns = this@InAppCampaignManager.campaignsById ?: mapOf()
                    currentCampaignsById.putAll(campaigns)
                }
                currentCampaignsById[inAppContent.notificationId] = inAppContent
                replaceCampaigns(currentCampaignsById.values.toList())
            }
            matchAndDisplay(
                "aiq_immediate_campaign",
                JSONObject().put("display", "immediately")
            )
        }
    }

    /**
     * Does nothing without both an activity and a campaign; all other work runs on the main
     * thread. For condition-triggered calls, a container already showing the same campaign is left
     * as is. Control groups are only logged as "aiq_cg_received" and recorded. Other types are
     * cloned into a new full-size container, which replaces the old one and is attached while
     * visibility is on.
     */
    fun displayCampaign(
        activity: Activity?,
        campaign: InAppContent?,
        triggeredByCondition: Boolean,
        matchedEventName: String?,
        matchedEventParameters: JSONObject?
    ) {
        if (campaign == null || activity == null) {
            MinevelLogger.Loggers.d(
                "display campaign but invalid state: %s, %s",
                activity, campaign
            )
            return
        }
        MinevelUtil.runOnMainThread {
            try {
                // The return@runOnMainThread exits below end the whole posted block, including
                // this run.
                run {
                    inAppContainer?.let { container ->
                        val activeCampaign = container.campaign
                        if (activeCampaign != null && triggeredByCondition) {
                            val same = InAppContentFactory.isSameInApp(activeCampaign, campaign)
                            if (same) {
                                MinevelLogger.Loggers.d("display campaign but same: %s", activeCampaign)
                                return@runOnMainThread
                            }
                        }
                    }

                    val type = CampaignType.fromId(campaign.type)
                    if (type == null) {
                        MinevelLogger.Loggers.d("display campaign but invalid type: %s", campaign)
                        return@runOnMainThread
                    }

                    if (type == CampaignType.ControlGroup) {
                        MinevelLogger.Loggers.d("display campaign (control group): %s, %s", activity, campaign)
                        MinevelUtil.postMainHandler {
                            InAppUtils.logCampaignEvent(
                                context, "aiq_cg_received",
                                campaign.notificationId,
                                CampaignType.ControlGroup.typeId
                            )
                        }
                        recordCampaignDisplay(campaign)
                        this@InAppCampaignManager.controlGroupCampaign = null
                        return@runOnMainThread
                    }

                    // The container gets a copy, so changes made on screen do not reach the stored
                    // campaign until syncActiveCampaign copies them into activeCampaign.
                    val inAppCampaign: InAppContent = campaign.clone()

                    val newInAppContainer = InAppContainer(activity, inAppCampaign, matchedEventName, matchedEventParameters, containerListener)
                    // show is called before the container is attached, and even when visibility is
                    // off.
                    newInAppContainer.show(triggeredByCondition)

                    newInAppContainer.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                    )

                    // The old container is removed before the new one is attached, so one activity
                    // shows only one overlay.
                    detachContainerAsync()

                    if (!visible) {
                        MinevelLogger.Loggers.d(
                            "display campaign but campaign invisible: %s, %s", activity, inAppCampaign
                        )
                    } else {
                        MinevelLogger.Loggers.d("display campaign: %s, %s", activity, inAppCampaign)
                        attachContainer(activity, newInAppContainer)
                    }
                }
            } catch (e: Throwable) {
                MinevelLogger.Loggers.e(e, "Exception in displaying campaign [%d].", campaign.notificationId)
                // Any failure clears all display state first. The exception message picks the
                // error when it equals a reason string; for example, "invalid_campaign_image"
                // gives INVALID_CAMPAIGN_IMAGE with no details. Anything else becomes
                // DISPLAY_CAMPAIGN_EXCEPTION with error details. The failure is then reported and
                // the event rematched after this campaign.
                scheduleCampaignRemoval()

                var displayError = InAppError.fromReason(e.message)

                var errorDetails: Map<String, Any?>? = null
                if (displayError == null) {
                    displayError = InAppError.DISPLAY_CAMPAIGN_EXCEPTION
                    errorDetails = AiquaSdk.errorDetails(activity, Exception("Exception in displaying campaign.", e))?.toMap()
                }
                trackDisplayFailure(campaign.notificationId, displayError, errorDetails)

                rematchAndDisplay(campaign.notificationId, matchedEventName, matchedEventParameters)
            }
        }
    }

    /**
     * Does nothing when the value is unchanged. Hiding syncs the on-screen state into
     * activeCampaign and detaches the view; the campaigns are kept. Showing rebuilds the pending
     * control group, then the active campaign, in the latest activity unless its class is paused.
     * Both are passed as not condition-triggered, so they are always rebuilt.
     */
    fun setVisible(visible: Boolean) {
        MinevelUtil.runOnMainThread {
            if (this.visible == visible) {
                return@runOnMainThread
            }
            this.visible = visible
            MinevelLogger.Loggers.d(
                "set campaign visibility: %b, %s, %s",
                this.visible, controlGroupCampaign, activeCampaign
            )
            if (!this.visible) {
                syncActiveCampaign()
                detachContainerAsync()
            } else {
                val activity = ApplicationStateDetector.getInstance().latestActivity?.get()
                if (activity != null && canDisplayIn(activity)) {
                    controlGroupCampaign?.let { campaign ->
                        displayCampaign(activity, campaign, false, null, null)
                    }
                    activeCampaign?.let { campaign ->
                        displayCampaign(activity, campaign, false, null, null)
                    }
                }
            }
        }
    }

    /**
     * Cancels any delayed display and clears the active, pending and control-group state before
     * destroying and detaching the container. The stored campaigns and their history are
     * untouched.
     */
    fun scheduleCampaignRemoval() {
        MinevelUtil.runOnMainThread {
            MinevelLogger.Loggers.d("remove in-app campaign")

            delayTimer?.cancel()
            delayTimer = null

            activeCampaign = null
            activeCampaignId = null
            controlGroupCampaign = null
            inAppContainer?.destroy()

            detachContainerAsync()
        }
    }

    /**
     * Drops only the in-memory map; the persisted history stays and is merged again by the next
     * replaceCampaigns. Until then, matchAndDisplay returns false.
     */
    fun clearCampaigns() {
        MinevelLogger.Loggers.d("clear campaigns")
        campaignLock.withLock {
            campaignsById = null
        }
        MinevelUtil.runOnMainThread {
            scheduleCampaignRemoval()
        }
    }

    /**
     * A null activity is ignored; otherwise it is treated as resumed on the main thread.
     */
    fun setCurrentActivity(activity: Activity?) {
        if (activity == null) {
            return
        }
        MinevelUtil.runOnMainThread {
            MinevelLogger.Loggers.d("set current activity: %s", activity)
            lifecycleListener.onActivityResumed(activity)
        }
    }

    /**
     * A class without a canonical name, such as an anonymous or local activity, never shows
     * campaigns; any other class shows them unless paused.
     */
    fun canDisplayIn(activity: Activity): Boolean =
        activity.javaClass.canonicalName?.let { !pausedActivities.contains(it) } ?: false

    /**
     * Waits for the delay before starting the display coroutine. Ticks are ignored, and cancelling
     * through delayTimer prevents onFinish.
     */
    private inner class DisplayDelayTimer(
        delay: Long, private val campaign: InAppContent, private val eventName: String?, private val eventParams: JSONObject?
    ) : CountDownTimer(delay, 1000L) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            startDisplayCoroutine(campaign, eventName, eventParams)
        }
    }
}
