/*
 * Holds the in-app campaigns received from the server, picks which one to show when an event
 * arrives, and puts the chosen campaign's view over the current activity. Payloads come in through
 * handleReceivedCampaigns or receiveImmediateCampaign and are merged with persisted display
 * history in storeCampaigns. The result is kept in an ordered map guarded by a lock.
 * matchAndDisplay walks that map through matchesDisplayRules and may wait on a
 * DisplayCountdownTimer; then startDisplayCheck re-verifies images off the main thread and
 * showCampaign builds an InAppContainer. Container callbacks and ApplicationStateDetector
 * callbacks feed back into the shared state (activeCampaign, activeNotificationId,
 * controlGroupCampaign, inAppContainer), re-showing the campaign on activity changes and trying
 * the next match after a failure.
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
import com.minevel.aiqua.sdk.inapp.logInAppClosed
import com.minevel.aiqua.sdk.inapp.logInAppEvent
import com.minevel.aiqua.sdk.inapp.model.Badge
import com.minevel.aiqua.sdk.inapp.model.CampaignList
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.model.TriggerCondition
import com.minevel.aiqua.sdk.inapp.precondition.PreconditionChecker
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector
import com.minevel.common.ApplicationStateDetector.State
import com.minevel.common.json.toMap
import com.minevel.internal.util.ImageCache
import com.syleza.sdk.AiqInbox
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * The context is used for preferences, the logged-event store, image downloads, display metrics
 * for dp conversion and event logging. Building an instance registers a listener on the
 * ApplicationStateDetector singleton.
 */
class InAppManager(private val context: Context) {

    /**
     * Callback contract for a campaign's lifecycle. onClosed's error and properties default to
     * null, which stands for a normal close.
     */
    interface CloseListener {
        fun onOpened()

        fun onDismissed()

        fun onClosed(error: CampaignError? = null, errorProperties: Map<String, Any?>? = null)

        fun onError(throwable: Throwable)
    }

    /**
     * Failure reasons. Each reason string is sent as the "reason" parameter of "qg_inapp_failed",
     * and showCampaign also matches exception messages against it through fromReason.
     */
    enum class CampaignError(val reason: String) {
        INVALID_CAMPAIGN_PAYLOAD("invalid_campaign_payload"),
        INVALID_CAMPAIGN_ICON("invalid_campaign_icon"),
        INVALID_CAMPAIGN_IMAGE("invalid_campaign_image"),
        DISPLAY_CAMPAIGN_EXCEPTION("display_campaign_exception"),
        DISPLAY_CAMPAIGN_ERROR("display_campaign_error"),
        DISPLAY_CAMPAIGN_NO_ACTIVITY("display_campaign_no_activity"),
        SETUP_CAMPAIGN_EXCEPTION("setup_campaign_exception"),
        GIOSG_ERROR_TIMEOUT("giosg_timed_out"),
        MISSING_CSTUDIO_ENDPOINT("missing_cstudio_endpoint");

        companion object {
            /**
             * Returns null for a null or unknown reason, which showCampaign turns into
             * DISPLAY_CAMPAIGN_EXCEPTION.
             */
            @JvmStatic
            fun fromReason(reason: String?): CampaignError? =
                values().firstOrNull { it.reason == reason }
        }
    }

    /**
     * Maps the numeric type of a campaign payload. fromType returns null for unknown numbers:
     * handleReceivedCampaigns and showCampaign reject such a campaign, while the other callers
     * only compare the result against ControlGroup.
     */
    enum class CampaignType(val type: Int) {
        ControlGroup(0),
        Floating(1),
        Image(2),
        Sized(3),
        Inbox(4),
        Html(5),
        CreativeStudio(6);

        companion object {
            @JvmStatic
            fun fromType(type: Int): CampaignType? =
                values().firstOrNull { it.type == type }
        }
    }

    /**
     * Source of recently logged events for the precondition checks in filterDisplayRules.
     */
    private val loggedEventStore = LoggedEventStore.getInstance(context)
    /**
     * Preferences holding the first-launch flag, the first exit push, the Creative Studio endpoint
     * and the serialized history read by loadCampaignHistory.
     */
    private val campaignRepository = SdkPreferences(context)

    /**
     * Guards campaigns and its persistence. Every read or replacement of the map and every
     * saveCampaignHistory call in this class happens while it is held.
     */
    private val lock = ReentrantLock()
    /**
     * Canonical class names of activities where campaigns must not appear. It is wrapped in a
     * synchronized set so add and contains need no extra locking.
     */
    private val pausedActivityNames = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * The container built for the campaign on screen. Its campaign, matched event name and
     * parameters are what onActivityResumed uses to rebuild the view on another activity.
     */
    private var inAppContainer: InAppContainer? = null
    /**
     * Pending delayed display. It is cancelled whenever a new match is arranged or the campaign is
     * removed, so only the latest match's delay can fire.
     */
    private var countdownTimer: CountDownTimer? = null
    /**
     * Campaigns keyed by notificationId in payload order. The order decides priority, because
     * matchAndDisplay stops at the first campaign that passes the rules. It is null until
     * storeCampaigns runs and again after clearCampaigns.
     */
    private var campaigns: LinkedHashMap<Long, InAppContent>? = null
    /**
     * The regular campaign matched most recently. startDisplayCheck drops a pending display whose
     * campaign is no longer this one.
     */
    private var activeCampaign: InAppContent? = null
    /**
     * Set by setCampaignVisible. While false, containers are built but not attached, and
     * onCampaignShown does not record displays.
     */
    private var visible: Boolean = true
    /**
     * One-shot marker: set when a new campaign is matched and cleared by handleCampaignDisplayed
     * after the first recorded display. Re-showing the same campaign on another activity therefore
     * does not add to its display history.
     */
    private var activeNotificationId: Long? = null
    /**
     * Matched control-group campaign waiting for its display record. It is cleared once
     * showCampaign records it, or when a regular campaign is matched.
     */
    private var controlGroupCampaign: InAppContent? = null

    private val stateListener = object : ApplicationStateDetector.Listener {
        override fun onActivityResumed(activity: Activity) {
            // Only re-shows when a container already holds a campaign, meaning something was on
            // screen before the activity changed.
            val container = inAppContainer
            if (container?.campaign == null) {
                MinevelLogger.d("activity resumed (no active campaign): %s", activity)
                return
            }
            if (!isActivityAllowed(activity)) {
                MinevelLogger.d("activity resumed (in app paused): %s, %s", activity, container)
                return
            }

            MinevelLogger.d("activity resumed: %s, %s", activity, container)
            // First copies the container's live state (margin, badge, expanded) into
            // activeCampaign, so the rebuilt view starts where the old one left off.
            syncActiveCampaign()
            // triggeredByCondition is false, so showCampaign's same-campaign guard does not apply
            // and the view is rebuilt on the resumed activity.
            activity.runOnUiThread {
                showCampaign(
                    currentActivity = activity,
                    campaign = activeCampaign,
                    triggeredByCondition = false,
                    matchedEventName = container.matchedEventName,
                    matchedEventParameters = container.matchedEventParameters,
                )
            }
        }

        override fun onStateChanged(oldState: State, newState: State) {
            // Reacts once per transition into BACKGROUND; repeated reports of the same state are
            // ignored.
            if (State.BACKGROUND == newState && oldState != newState) {
                if (campaignRepository.isFirstLaunch) {
                    // The flag is cleared before the message is checked. The first exit push is
                    // therefore tried only on the first backgrounding after a first launch, even
                    // when no message is stored.
                    campaignRepository.isFirstLaunch = false

                    val message = campaignRepository.getFirstExitPush()
                    if (message.isEmpty()) {
                        return
                    }
                    MinevelLogger.d("first exit push: %s", message)
                    // Hands the message to NotificationJobIntentService with action "QG", placed
                    // in a Bundle under "message".
                    NotificationJobIntentService.enqueueWork(
                        context,
                        Intent(context, NotificationJobIntentService::class.java).apply {
                            action = "QG"
                            putExtras(Bundle().apply { putString("message", message) })
                        },
                    )
                }
            }
        }
    }

    private val containerListener = object : InAppContainer.ContainerListener {
        override fun onCampaignShown(notificationId: Long, campaignType: Int) {
            onCampaignDisplayed(notificationId, campaignType)
        }

        override fun onCampaignClosed(view: View, notificationId: Long) {
            // A close from the container marks the stored campaign closePermanent, which
            // matchesDisplayRules then rejects for good, and persists it.
            onCloseCustomInAppPermanently(view, notificationId)
        }

        override fun onCampaignError(
            view: View,
            notificationId: Long,
            campaignError: CampaignError?,
            errorProperties: Map<String, Any?>?
        ) {
            // Also the normal-close path: a null campaignError is logged as a close rather than a
            // failure.
            onCampaignClosed(view, notificationId, campaignError, errorProperties)
        }

        private fun onCampaignDisplayed(notificationId: Long, campaignType: Int) {
            MinevelLogger.d("onCampaignDisplayed: %d, visible: %s", notificationId, visible)

            // Displays that happen while campaigns are hidden are not counted.
            if (visible) {
                handleCampaignDisplayed(context, notificationId, campaignType)
            }
        }

        private fun onCloseCustomInAppPermanently(view: View, notificationId: Long) {
            MinevelLogger.d("onCloseCustomInAppPermanently: %s, %s", notificationId, view)

            lock.withLock {
                // Only a campaign still present in the map is updated; an id dropped by a newer
                // payload is ignored.
                campaigns?.get(notificationId)?.let {
                    it.closePermanent = true
                    saveCampaignHistory()
                }
            }
        }

        private fun onCampaignClosed(
            view: View,
            notificationId: Long,
            campaignError: CampaignError?,
            errorProperties: Map<String, Any?>?
        ) {
            if (campaignError == null) {
                logInAppClosed(view.context, notificationId)
            } else {
                logInAppFailure(notificationId, campaignError, errorProperties)
            }

            val activeId = inAppContainer?.campaign?.notificationId
            // Callbacks from a container that is no longer the active one, or that arrive after
            // removal, are only logged, so they cannot tear down a newer campaign.
            if (activeId == null || notificationId != activeId) {
                MinevelLogger.d(
                    "onClose (inactive): %d, %s, %s",
                    notificationId,
                    inAppContainer?.campaign?.notificationId,
                    campaignError,
                )
                return
            }
            MinevelLogger.d(
                "onClose: %s, %s",
                inAppContainer?.campaign?.notificationId,
                campaignError,
            )

            // Read before removeCampaign, which destroys and detaches the container these values
            // come from.
            val matchedEventName = inAppContainer?.matchedEventName
            val matchedEventParameters = inAppContainer?.matchedEventParameters
            removeCampaign()
            if (campaignError != null) {
                // Match and display the next campaign for error.
                rematchAndDisplay(notificationId, matchedEventName, matchedEventParameters)
            }
        }
    }

    init {
        // When the app is already in the foreground, the latest activity goes through
        // updateCurrentActivity so the same resume logic applies.
        val applicationDetector = ApplicationStateDetector.getInstance()
        val activity = applicationDetector.latestActivity?.get()
        if (applicationDetector.state == State.FOREGROUND && activity is Activity) {
            updateCurrentActivity(activity)
        }
        applicationDetector.addListener(stateListener)
    }

    /**
     * Removal is routed to the main thread because it changes the view hierarchy.
     */
    private fun scheduleDetachContainer() {
        MinevelUtil.runOnMainThread {
            detachContainer()
        }
    }

    private fun detachContainer() {
        // A container that was never attached has no parent, so it is only dropped.
        inAppContainer?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        inAppContainer = null
    }

    /**
     * Determines whether a campaign should be displayed based on the given
     * [eventName] and optional event [parameters], and returns whether a campaign
     * was matched.
     *
     * Campaigns ordered before the campaign marked as [ignoredNotificationId],
     * and that campaign itself, are considered not matched.
     */
    fun matchAndDisplay(
        eventName: String,
        parameters: JSONObject?,
        ignoredNotificationId: Long? = null,
    ): Boolean {
        // The whole scan runs under the lock, so storeCampaigns cannot swap the map mid-iteration.
        // Because withLock and forEach are inline, the early return inside the loop releases the
        // lock.
        lock.withLock {
            val campaigns = campaigns
            if (campaigns.isNullOrEmpty()) {
                MinevelLogger.d(
                    "match and display but no campaigns: %s, %s, %s",
                    eventName,
                    parameters,
                    ignoredNotificationId,
                )
                return false
            }

            MinevelLogger.d("start match and display: %s, %s, %s", eventName, parameters, ignoredNotificationId)
            // isIgnored starts true only when the ignored id is a key in the map. Example with
            // order A, B, C and B ignored: A is skipped, B is skipped and resets the flag, C is
            // evaluated. If B is absent, nothing before it is skipped.
            var isIgnored = ignoredNotificationId?.let { it in campaigns } ?: false

            campaigns.values.forEach loop@ { campaign ->
                val notificationId = campaign.notificationId
                // When an ignored campaign exists, block everything up to and including it.
                if (ignoredNotificationId != null && ignoredNotificationId == notificationId) {
                    MinevelLogger.d("not matched (ignored): %s, %s, %s, %s", campaign, eventName, parameters, ignoredNotificationId)
                    isIgnored = false
                    return@loop
                }
                // Skip the campaigns ordered before the ignored one.
                if (isIgnored) {
                    MinevelLogger.d("not matched (skip): %s, %s, %s, %s", campaign, eventName, parameters, ignoredNotificationId)
                    return@loop
                }
                // Rules: time / activation / type conditions / total cap / daily cap / precondition
                if (!matchesDisplayRules(eventName, parameters, campaign)) {
                    return@loop
                }

                // campaign is matched
                if (CampaignType.fromType(campaign.type) == CampaignType.ControlGroup) {
                    if (!InAppContent.InAppCampaignUtil.isSameNotification(
                            controlGroupCampaign,
                            campaign,
                        )
                    ) {
                        MinevelLogger.d(
                            "campaign matched (control group): %s, %s, %s, %s",
                            campaign,
                            eventName,
                            parameters,
                            ignoredNotificationId,
                        )
                        controlGroupCampaign = campaign
                    } else {
                        MinevelLogger.d(
                            "campaign matched (control group, same): %s, %s, %s, %s",
                            campaign,
                            eventName,
                            parameters,
                            ignoredNotificationId,
                        )
                    }
                } else {
                    // Matching the campaign that is already active does not reset
                    // activeNotificationId, so its display is not counted a second time.
                    if (InAppContent.InAppCampaignUtil.isSameNotification(activeCampaign, campaign)) {
                        MinevelLogger.d(
                            "campaign matched (same):%d, %s, %s, %s, %s",
                            campaign,
                            eventName,
                            parameters,
                            ignoredNotificationId,
                        )
                    } else {
                        MinevelLogger.d(
                            "campaign matched: %s, %s, %s, %s",
                            campaign,
                            eventName,
                            parameters,
                            ignoredNotificationId,
                        )
                        activeCampaign = campaign
                        // Store activeNotificationId to confirm campaign display status
                        activeNotificationId = campaign.notificationId
                        controlGroupCampaign = null
                    }
                }

                // The timer is created on the main thread because CountDownTimer delivers its
                // callbacks through a Handler bound to the creating thread's looper.
                MinevelUtil.runOnMainThread {
                    countdownTimer?.cancel()
                    // delayTime is given in seconds: 3 becomes 3000 ms. A value of 0 or less
                    // starts the display check at once.
                    val delayTime: Long = campaign.delayTime * 1000L
                    MinevelLogger.d("arrange display matched campaign: %d, %s, %s, %s", delayTime, campaign, eventName, parameters)
                    if (delayTime > 0) {
                        countdownTimer = DisplayCountdownTimer(
                            delayTime,
                            this@InAppManager,
                            campaign,
                            eventName,
                            parameters,
                        ).start()
                    } else {
                        startDisplayCheck(campaign, eventName, parameters)
                    }
                }

                // Only the first campaign in map order that passes the rules is handled.
                return true
            }

            MinevelLogger.d("finish match and display (not matched): %s, %s, %s", eventName, parameters, ignoredNotificationId)
        }
        return false
    }

    /**
     * Calculates the difference in days between [startTimestamp] and
     * [endTimestamp] using the specified [timeZone], defaulting to the system
     * default time zone when omitted.
     *
     * Both timestamps are first moved to 00:00 of their day in [timeZone], so
     * the result counts the calendar days between them.
     */
    fun countDaysBetween(
        startTimestamp: Long,
        endTimestamp: Long,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): Long {
        // Start at 00:00.
        val start = Calendar.getInstance(timeZone).apply {
            timeInMillis = startTimestamp
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // End at 00:00.
        val end = Calendar.getInstance(timeZone).apply {
            timeInMillis = endTimestamp
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Example: start 23:30 on one day and end 00:10 the next both truncate to midnight, giving
        // 1 although only 40 minutes passed. Two times on the same date give 0.
        return TimeUnit.MILLISECONDS.toDays(end.timeInMillis - start.timeInMillis)
    }

    /**
     * Performs an asynchronous display check before actually showing the campaign.
     *
     * The checks run on a background thread and verify whether the campaign
     * is still valid right before display:
     * - The campaign icon can no longer be downloaded.
     * - The creative image can no longer be downloaded.
     *
     * If any of these checks fail:
     * - The display flow is aborted.
     * - The failure is recorded via [logInAppFailure].
     * - The currently active campaign is re-evaluated by [rematchAndDisplay].
     *
     * Otherwise the display continues on the main thread via [showCampaign].
     */
    @Suppress("KotlinConstantConditions")
    private fun startDisplayCheck(
        campaign: InAppContent,
        matchedEventName: String,
        matchedEventParameters: JSONObject?,
    ) {
        // Each call launches on a new IO-dispatched scope. downloadFile is called synchronously
        // here, and a null result counts as a failure.
        CoroutineScope(Dispatchers.IO).launch {
            // Required network checks before display.
            val type = CampaignType.fromType(campaign.type)

            var hasError = false
            // Control-group campaigns have no view, so their icon is not required.
            if (type != CampaignType.ControlGroup && ImageCache.downloadFile(context, campaign.icon) == null) {
                MinevelLogger.d("display campaign but invalid icon: %s", campaign.icon)
                logInAppFailure(campaign.notificationId, CampaignError.INVALID_CAMPAIGN_ICON)
                hasError = true
            }
            // This check runs even when the icon already failed, so each failure is logged
            // separately.
            campaign.fbCreative?.fbPushCard?.payload?.card?.imageUrl?.let { imageUrl ->
                if (ImageCache.downloadFile(context, imageUrl) == null) {
                    MinevelLogger.d("display campaign but invalid image: %s", imageUrl)
                    logInAppFailure(campaign.notificationId, CampaignError.INVALID_CAMPAIGN_IMAGE)
                    hasError = true
                }
            }

            // A failed campaign is replaced by the next match only if it is still the active one.
            // If another match replaced it meanwhile, nothing more happens.
            if (hasError) {
                activeCampaign?.takeIf {
                    it.notificationId == campaign.notificationId
                }?.let {
                    rematchAndDisplay(campaign.notificationId, matchedEventName, matchedEventParameters)
                }
                return@launch
            }

            // The remaining checks read main-thread state (latest activity, visibility,
            // activeCampaign), which may have changed during the delay and the downloads.
            withContext(Dispatchers.Main) {
                val resumedActivity = ApplicationStateDetector.getInstance()
                    .getLatestActivity()
                    ?.get() as? Activity

                when {
                    resumedActivity == null -> {
                        MinevelLogger.d("match and display but no activity: %s, %s, %s", campaign, matchedEventName, matchedEventParameters)
                        logInAppFailure(
                            campaign.notificationId,
                            CampaignError.DISPLAY_CAMPAIGN_NO_ACTIVITY,
                        )
                    }
                    // Hidden campaigns are not logged as failures; setCampaignVisible(true) shows
                    // the active campaign later.
                    visible.not() -> {
                        MinevelLogger.d("display campaign but campaign visibility is disabled: %d", campaign.notificationId)
                    }
                    isActivityAllowed(resumedActivity).not() -> {
                        MinevelLogger.d("display campaign but campaign not resumed: %s, %d", resumedActivity, campaign.notificationId)
                    }
                    // A newer match may have replaced activeCampaign while this check ran, and the
                    // stale display is then dropped silently. Control-group campaigns skip this
                    // test because they never become activeCampaign.
                    type != CampaignType.ControlGroup && activeCampaign?.notificationId != campaign.notificationId -> {
                        MinevelLogger.d(
                            "display campaign but not active campaign: %s, %d",
                            activeCampaign?.notificationId,
                            campaign.notificationId,
                        )
                    }
                    else -> {
                        // triggeredByCondition is true here, so showCampaign skips the campaign if
                        // the current container already shows it.
                        showCampaign(resumedActivity, campaign, true, matchedEventName, matchedEventParameters)
                    }
                }
            }
        }
    }

    /**
     * Activities without a canonical name, such as anonymous or local classes, count as paused and
     * never show campaigns.
     */
    private fun isActivityAllowed(activity: Activity): Boolean {
        val activityName = activity.javaClass.canonicalName ?: return false
        return !pausedActivityNames.contains(activityName)
    }

    /**
     * The timestamp appended below is what the interval, total cap and daily cap rules in
     * matchesDisplayRules read back.
     */
    private fun recordCampaignDisplay(campaign: InAppContent) {
        MinevelLogger.d("update campaign status and count: %d", campaign.notificationId)

        // Keep display count and display status of campaign locally.
        campaign.displayHistory.add(System.currentTimeMillis())
        campaign.shown = true
        SdkUtils.markCampaignDisplayed(
            context,
            campaign.notificationId,
        )
        // put points the map entry at this object. That matters when activeCampaign is the
        // container's clone copied in by syncActiveCampaign; otherwise the history would grow on
        // an object the map no longer holds.
        lock.withLock {
            campaigns?.put(campaign.notificationId, campaign)
            saveCampaignHistory()
        }
    }

    private fun attachContainer(activity: Activity, newInAppContainer: InAppContainer) {
        // Assigned even when the content view is missing, so later close and resume callbacks
        // still find the container.
        inAppContainer = newInAppContainer
        val contentView = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
        if (contentView != null) {
            contentView.addView(newInAppContainer)
        } else {
            MinevelLogger.d("attach in-app view but not content view: %s", activity)
        }
    }

    /**
     * Determines whether a campaign should be displayed based on the given
     * [eventName] and optional event [parameters] before displaying it.
     *
     * The checks run in this order: schedule, show once, permanent close,
     * max times, trigger condition ([matchesTriggerCondition]), display
     * interval, total cap, daily cap and preconditions ([filterDisplayRules]).
     */
    private fun matchesDisplayRules(
        eventName: String,
        parameters: JSONObject?,
        campaign: InAppContent,
    ): Boolean {
        try {
            val currentTimestamp = SdkUtils.currentTime()
            val startTimestamp = campaign.startTime
            val endTimestamp = campaign.endTime
            // Both bounds are inclusive: the campaign is eligible while startTime <= now <=
            // endTime, in the units returned by SdkUtils.currentTime.
            if (startTimestamp > currentTimestamp || endTimestamp < currentTimestamp) {
                // Campaign has not yet started or has expired.
                MinevelLogger.d(
                    "not matched (expiry check): %d, %d, %d, %s, %s, %s",
                    currentTimestamp,
                    startTimestamp,
                    endTimestamp,
                    campaign,
                    eventName,
                    parameters,
                )
                return false
            }

            val displayTime = campaign.displayHistory
            val displayCount = displayTime.size

            // Skip campaigns marked as one-time display that already appeared.
            val showOnce = campaign.showOnce
            val shown = campaign.shown
            if (showOnce && shown) {
                MinevelLogger.d("not matched (show once): %s, %s, %s", campaign, eventName, parameters)
                return false
            }

            // Skip campaigns that were permanently dismissed by the user.
            val closePermanent = campaign.closePermanent
            if (closePermanent) {
                MinevelLogger.d("not matched (close permanently): %s, %s, %s", campaign, eventName, parameters)
                return false
            }

            // Skip campaigns after the max frequency cap is reached.
            val maxFrequencyCap = campaign.maxNumTimesToShow
            // -1 means no limit. With a cap of 3, matching stops once three displays are recorded.
            if (maxFrequencyCap != -1 && maxFrequencyCap <= displayCount) {
                MinevelLogger.d(
                    "not matched (max times): %d, %d, %s, %s, %s",
                    displayCount,
                    maxFrequencyCap,
                    campaign,
                    eventName,
                    parameters,
                )
                return false
            }

            if (!matchesTriggerCondition(eventName, campaign.whenCond, parameters)) {
                MinevelLogger.d("not matched (condition): %s, %s, %s", campaign, eventName, parameters)
                return false
            }

            val totalCap = campaign.frequency
            // msgInterval is in minutes: 5 becomes 300000 ms required between the last display and
            // now.
            val intervalMillis = campaign.msgInterval * 1000L * 60
            val dailyCap = campaign.cycle
            val currentTimeMillis = System.currentTimeMillis()

            // No prior displays: apply precondition checks (count = 0).
            if (displayCount == 0) {
                if (filterDisplayRules(campaign)) {
                    return true
                }
                MinevelLogger.d("not matched (precondition, no history): %s, %s, %s", campaign, eventName, parameters)
                return false
            }

            // Enforce display interval.
            val lastDisplayTime = displayTime[displayCount - 1]
            // Example: an interval of 300000 ms with the last display 120000 ms ago is blocked for
            // another 180000 ms.
            if ((currentTimeMillis - lastDisplayTime) < intervalMillis) {
                MinevelLogger.d(
                    "not matched (display interval): %d, %d, %d, %s, %s, %s",
                    currentTimeMillis,
                    lastDisplayTime,
                    intervalMillis,
                    campaign,
                    eventName,
                    parameters,
                )
                return false
            }

            // Skip evaluation when total cap is disabled.
            if (totalCap == 0) {
                if (filterDisplayRules(campaign)) {
                    return true
                }
                MinevelLogger.d("not matched (precondition, no total cap): %s, %s, %s", campaign, eventName, parameters)
                return false
            }

            // Skip cap evaluation when the display count has not reached the threshold.
            if (displayCount < totalCap) {
                if (filterDisplayRules(campaign)) {
                    return true
                }
                MinevelLogger.d(
                    "not matched (precondition, total cap): %d, %d, %s, %s, %s",
                    displayCount,
                    totalCap,
                    campaign,
                    eventName,
                    parameters,
                )
                return false
            }

            // Enforce daily cap using the display time that hits the total cap threshold.
            val factorDisplayTime = displayTime[displayCount - totalCap]
            // Example with frequency 3, cycle 1 and five recorded displays: index 5 - 3 = 2 picks
            // the oldest of the last three. If that one falls on today's date, 0 < 1 and the
            // campaign waits for the next calendar day, allowing at most three displays per day.
            if (countDaysBetween(factorDisplayTime, currentTimeMillis) < dailyCap) {
                MinevelLogger.d(
                    "not matched (daily cap): %d, %d, %d, %s, %s, %s",
                    currentTimeMillis,
                    factorDisplayTime,
                    dailyCap,
                    campaign,
                    eventName,
                    parameters,
                )
                return false
            }

            // Apply precondition checks for general cases.
            if (filterDisplayRules(campaign)) {
                return true
            }
            MinevelLogger.d("not matched (precondition): %s, %s, %s", campaign, eventName, parameters)
            return false
        } catch (t: Throwable) {
            // Any exception counts as not matched instead of stopping the scan over the remaining
            // campaigns.
            MinevelLogger.e(t, "match and display exception: %s, %s, %s", campaign, eventName, parameters)
            return false
        }
    }

    /**
     * Returns `true` if the received [eventName] matches the campaign's trigger
     * event ([TriggerCondition.eventName]) and the evaluated result of its
     * configured conditions is satisfied.
     */
    private fun matchesTriggerCondition(
        eventName: String,
        whenCond: TriggerCondition,
        parameters: JSONObject?,
    ): Boolean {
        if (whenCond.eventName != eventName) {
            return false
        }

        // Lowercased so that "AND" or "Or" behave like "and" and "or".
        val conditionType = whenCond.conditionType.lowercase()

        // No condition type
        if (conditionType.isBlank()) {
            return true
        }

        // Event-based campaign without conditions
        val conds = whenCond.conditions
        if (conds.isEmpty()) {
            return true
        }

        // Unmatched if parameters are missing
        if (parameters == null) {
            // Missing parameters fail the match when conditions exist, and this is reported as an
            // "inapp_param_missing" event.
            EventTracker.getInstance(context).logEvent("inapp_param_missing")
            return false
        }

        // Subsequently, evaluate individual conditions based on the conditionType
        // array.
        val engine = ConditionEvaluator()
        var anyMatched = false

        for (cond in conds) {
            val result = engine.evaluate(cond, parameters)
            // Types other than "and" and "or" evaluate every condition but ignore the results, so
            // the method returns true for them.
            when (conditionType) {
                // Early break if all match
                "and" -> if (!result) return false
                // early break if any match
                "or" -> if (result) {
                    anyMatched = true
                    break
                }
            }
        }

        // For "and", reaching here means no condition failed. For "or", the result is true only if
        // one matched. Example: "or" with results false then true stops at the second and returns
        // true.
        return "or" != conditionType || anyMatched
    }

    /**
     * Returns `true` when the campaign has no preconditions, or when the events
     * logged within the preconditions' time window satisfy them.
     */
    private fun filterDisplayRules(
        campaign: InAppContent,
    ): Boolean {
        val preconditions = campaign.preconditions ?: return true
        // Example: a window of 86400000 ms passes only the events logged in the last 24 hours to
        // PreconditionChecker.
        val windowStartTime = System.currentTimeMillis() - preconditions.timeWindow.durationMillis
        val events = loggedEventStore.getEventsSince(windowStartTime)
        return PreconditionChecker(
            preconditions,
            ConditionEvaluator(),
        ).check(events)
    }

    private fun loadCampaignHistory(): LinkedHashMap<Long, InAppContent> {
        // An empty stored value becomes an empty array, so a first run parses to an empty map.
        val campaignJsonString = campaignRepository.campaignIdentifier.ifEmpty {
            "[]"
        }

        try {
            // nextValue inspects the first token, so either an object keyed by id or an array of
            // campaigns is accepted. Any other value, or a parse error, yields an empty map.
            when (JSONTokener(campaignJsonString).nextValue()) {
                is JSONObject -> {
                    return parseHistoryObject(JSONObject(campaignJsonString))
                }

                is JSONArray -> {
                    return parseHistoryArray(JSONArray(campaignJsonString))
                }
            }
        } catch (t: Throwable) {
            MinevelLogger.e(t, "Parse JSONString failed.")
        }

        return linkedMapOf()
    }

    private fun mergeCampaignHistory(
        newCampaign: InAppContent,
        existingCampaign: InAppContent
    ): InAppContent? {
        // A stored campaign with a higher messageNo wins and the received one is dropped through
        // null. An equal or higher received messageNo keeps the received content with the stored
        // display state.
        if (existingCampaign.messageNo > newCampaign.messageNo) {
            return null
        }
        // Transfer the state of the stored campaign with the same notificationId.
        return newCampaign.apply {
            // Example: received messageNo 4 and stored messageNo 3 with two displays and
            // closePermanent true. The received campaign comes back with those two timestamps and
            // stays permanently closed.
            shown = existingCampaign.shown
            // Always copy display history
            displayHistory.clear()
            displayHistory.addAll(existingCampaign.displayHistory)
            // Keep the permanent close state.
            closePermanent = existingCampaign.closePermanent
        }
    }

    companion object {
        /**
         * Keys are notificationId strings. An entry whose key is not a number, or whose value
         * fails to parse, is skipped on its own; the outer catch covers failures of the key
         * iteration itself.
         */
        fun parseHistoryObject(jsonObject: JSONObject): LinkedHashMap<Long, InAppContent> {
            val records = linkedMapOf<Long, InAppContent>()
            try {
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    try {
                        val key = keys.next()
                        val campaignJSONObject = jsonObject.getJSONObject(key)
                        val campaign = InAppContent.InAppCampaignUtil.fromJson(campaignJSONObject)
                        records[key.toLong()] = campaign
                    } catch (t: Throwable) {
                        MinevelLogger.e(t, "Load history campaigns from JSONObject failed.")
                    }
                }
            } catch (t: Throwable) {
                MinevelLogger.e(t, "Load history campaigns from JSONObject failed.")
            }
            return records
        }

        /**
         * The id comes from each object's "notificationId" field, and entries without it are
         * skipped. A repeated id keeps the later value at the earlier position, as LinkedHashMap
         * does on re-insertion.
         */
        fun parseHistoryArray(jsonArray: JSONArray): LinkedHashMap<Long, InAppContent> {
            val length = jsonArray.length()
            val records = linkedMapOf<Long, InAppContent>()
            for (i in 0 until length) {
                try {
                    val campaignJSONObject = jsonArray.getJSONObject(i)
                    val campaign = InAppContent.InAppCampaignUtil.fromJson(campaignJSONObject)
                    records[campaignJSONObject.getLong("notificationId")] = campaign
                } catch (t: Throwable) {
                    MinevelLogger.e(t, "Load history campaigns from JSONArray failed.")
                }
            }
            return records
        }
    }

    /**
     * Each caller holds lock while this runs, since it walks the map's campaigns and rewrites
     * their histories.
     */
    private fun saveCampaignHistory() {
        val campaigns = campaigns?.values
        if (campaigns == null) {
            return
        }
        val campaignsJSONArray = JSONArray()
        campaigns.onEach { campaign ->
            val currentTimestamp = System.currentTimeMillis()
            // History is copied and refilled in place, dropping timestamps later than now so the
            // interval and cap arithmetic never sees a future display.
            val displayTime = ArrayList(campaign.displayHistory)
            campaign.displayHistory.clear()
            displayTime.forEach { showingTime ->
                if (showingTime > currentTimestamp) {
                    // Drop records with invalid future timestamps.
                    MinevelLogger.d("update campaign history [%d] removing invalid record: %d", campaign.notificationId, showingTime)
                } else {
                    campaign.displayHistory.add(showingTime)
                }
            }
            try {
                // A campaign that fails to serialize is left out of the saved array, so it has no
                // history on the next load.
                campaignsJSONArray.put(campaign.toJson())
            } catch (t: Throwable) {
                MinevelLogger.d(t, "convert to campaign json failed: %s", campaign)
            }
        }
        SdkUtils.saveString(
            "campaignIdentifier",
            campaignsJSONArray.toString(),
            context,
        )
    }

    /**
     * Replaces the whole campaign map with campaignList while carrying over persisted display
     * state. Campaigns absent from the list are dropped from memory and, at the save below, from
     * the stored history.
     */
    private fun storeCampaigns(campaignList: List<InAppContent>) {
        // The merge source is the stored history, not the in-memory map.
        val campaignHistories = loadCampaignHistory()
        // Snapshot used only to recognise objects that already hold converted margins. The lock is
        // released before merging and downloading.
        val current = lock.withLock { this.campaigns }
        val campaigns = linkedMapOf<Long, InAppContent>()
        campaignList.forEach { received ->
            try {
                val history = campaignHistories[received.notificationId]
                val campaign = if (history != null) {
                    mergeCampaignHistory(received, history) ?: run {
                        MinevelLogger.d(
                            "add campaign but conflict with history: %d, %d, %s, %s",
                            received.messageNo,
                            history.messageNo,
                            received,
                            history,
                        )
                        return@forEach
                    }
                } else {
                    received
                }
                // The identity check (!==) skips objects passed in straight from the current map,
                // as receiveImmediateCampaign does, because they already hold pixels. Example: 16
                // dp at density 2.0 becomes 32 px.
                if (campaign.margin > 0 && current?.get(received.notificationId) !== received) {
                    // The margin from the server is in dp; campaigns already in memory are in px
                    campaign.margin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        campaign.margin,
                        context.resources.displayMetrics,
                    )
                }
                // Pre-download the icon and the image of non control group campaigns.
                if (CampaignType.fromType(campaign.type) == CampaignType.ControlGroup) {
                    campaigns[campaign.notificationId] = campaign
                    MinevelLogger.d("add campaign (control group): %s", received)
                } else {
                    // Download results are ignored here; this only fills the cache, and
                    // startDisplayCheck checks again before display.
                    ImageCache.downloadFile(context, campaign.icon)
                    campaign.fbCreative?.fbPushCard?.payload?.card?.imageUrl?.let {
                        ImageCache.downloadFile(context, it)
                    }
                    campaigns[campaign.notificationId] = campaign
                    MinevelLogger.d("add campaign: %s", received)
                }
            } catch (t: Throwable) {
                MinevelLogger.d(t, "add campaign failed: %s", received)
            }
        }
        // The new map replaces the old one in a single assignment under the lock and is then
        // persisted.
        lock.withLock {
            this.campaigns = campaigns
            saveCampaignHistory()
        }
    }

    private fun rematchAndDisplay(
        notificationId: Long,
        matchedEventName: String?,
        matchedEventParameters: JSONObject?,
    ) {
        // Without an event name there is nothing to rematch against, as when a campaign was shown
        // from setCampaignVisible with null names.
        if (matchedEventName.isNullOrEmpty()) {
            return
        }
        MinevelLogger.d(
            "re-match and display: %s, %s, %s",
            notificationId,
            matchedEventName,
            matchedEventParameters,
        )
        // The failed id is ignored, so it and every campaign ordered before it are skipped and
        // only later campaigns can match.
        matchAndDisplay(
            eventName = matchedEventName,
            parameters = matchedEventParameters,
            ignoredNotificationId = notificationId,
        )
    }

    private fun logInAppFailure(
        notificationId: Long,
        campaignError: CampaignError?,
        errorProperties: Map<String, Any?>? = null,
    ) {
        val eventParams = JSONObject().apply {
            put("notificationId", notificationId)
            campaignError?.let {
                put("reason", it.reason)
            }
            // errorProperties are written last, so a key equal to "notificationId" or "reason"
            // replaces the value set above.
            errorProperties?.forEach { (key, value) ->
                put(key, value)
            }
        }
        EventTracker.getInstance(context)
            .logEventWithParameters("qg_inapp_failed", eventParams)
    }

    private fun syncActiveCampaign() {
        val container = inAppContainer ?: return
        val campaign = activeCampaign ?: return
        val activeId = container.campaign?.notificationId
        // Syncs only when the container shows the active campaign; otherwise the container's state
        // belongs to another campaign.
        if (activeId == null || activeId != campaign.notificationId) {
            return
        }

        val topMargin: Int
        val badge: Badge?
        when {
            container.floatingView != null -> {
                topMargin = container.floatingView?.topMargin ?: 0
                badge = container.floatingView
                    ?.campaign
                    ?.badge
            }
            container.sizedView != null -> {
                topMargin = container.sizedView?.topMargin ?: 0
                badge = container.sizedView
                    ?.badge
                    ?.campaign
                    ?.badge
            }
            container.htmlView != null -> {
                topMargin = container.htmlView?.topMargin ?: 0
                badge = container.htmlView
                    ?.badge
                    ?.campaign
                    ?.badge
            }
            else -> {
                topMargin = 0
                badge = null
            }
        }

        // activeCampaign now points at the container's clone, carrying its current state into the
        // next showCampaign.
        activeCampaign = container.campaign
        activeCampaign?.topMargin = topMargin
        if (badge != null) {
            activeCampaign?.badge = badge
        }
        activeCampaign?.expanded = container.expandStatus
    }

    private fun handleCampaignDisplayed(
        context: Context,
        notificationId: Long,
        campaignType: Int,
    ) {
        val activeNotificationId = activeNotificationId
        // Runs only for the first display after a match. Once the field is cleared at the end,
        // later onCampaignShown calls for the same campaign return here.
        if (activeNotificationId == null || activeNotificationId != notificationId) {
            if (this.activeNotificationId != null) {
                MinevelLogger.d("handle campaign displayed event but not unhandled active campaign: %d, %d", notificationId, this.activeNotificationId)
            }
            return
        }

        val campaign = activeCampaign
        if (campaign == null || campaign.notificationId != notificationId) {
            MinevelLogger.d(
                "handle campaign displayed event but not active campaign: %d, %s",
                notificationId,
                activeCampaign?.notificationId,
            )
            return
        }

        // The displayed event is posted to the main handler, while the history record below is
        // written right away.
        MinevelUtil.postMainHandler {
            logInAppEvent(context, "qg_inapp_displayed", notificationId, campaignType)
        }
        recordCampaignDisplay(campaign)
        this.activeNotificationId = null
    }

    /**
     * Handles a list of campaign payloads and applies display-related constraints.
     *
     * Campaign filtering rules:
     * - Reject campaigns with an invalid notification ID ([InAppContent.notificationId])
     * - Reject unknown campaign types ([InAppContent.type])
     * - Reject campaigns that have already ended
     *
     * Campaign type specific constraints:
     *
     * - [CampaignType.Inbox]:
     *     - Reject once the inboxes collected from this payload reach the [AiqInbox] record limit
     *     - Reject campaigns that have not started yet ([InAppContent.startTime])
     *     - Reject campaigns that have already expired ([InAppContent.endTime])
     *
     * - [CampaignType.CreativeStudio]:
     *     - Reject if the Creative Studio endpoint is missing or empty.
     *
     * All remaining valid campaigns are stored, and the collected inboxes are updated.
     *
     * @param jsonObject The JSON payload holding the campaigns under "inapp".
     */
    fun handleReceivedCampaigns(
        jsonObject: JSONObject,
    ) {
        // Convert
        val inApp =
            jsonObject.optJSONObject("inapp") ?: run {
                MinevelLogger.d("receive campaigns but invalid payload: %s", jsonObject)
                return
            }

        // Parsed into CampaignList; each entry is then filtered on its own, so one bad entry does
        // not stop the rest.
        val list = CampaignList.fromJson(inApp)
        MinevelLogger.d("receive campaigns: %d", list.campaigns.size)

        // Process
        val campaigns = mutableListOf<InAppContent>()
        val inboxes = hashMapOf<String, AiqInbox>()
        val currentTime = SdkUtils.currentTime()

        list.campaigns.forEach { campaign ->
            try {
                // -1 marks a missing id, and the failure is reported with -1 as its
                // notificationId.
                if (campaign.inApp.notificationId == -1L) {
                    MinevelLogger.d("receive campaign but invalid notification id: %s", campaign)
                    logInAppFailure(-1L, CampaignError.INVALID_CAMPAIGN_PAYLOAD)
                    return@forEach
                }

                val inApp = campaign.inApp
                val type = CampaignType.fromType(inApp.type)
                if (type == null) {
                    MinevelLogger.d("receive campaign but invalid type: %s", inApp)
                    return@forEach
                }

                // An endTime equal to the current time counts as ended. Regular campaigns that
                // have not started yet are kept, because matchesDisplayRules checks the start at
                // match time.
                if (currentTime >= inApp.endTime) {
                    MinevelLogger.d("receive campaign but ended: %s", inApp)
                    return@forEach
                }

                if (type == CampaignType.Inbox) {
                    // Enforce inbox capacity limit
                    if (inboxes.size >= AiqInbox.getRecordLimit()) {
                        MinevelLogger.d("receive campaign (inbox) but reach limit: %s", inApp)
                        return@forEach
                    }
                    if (currentTime < inApp.startTime) {
                        MinevelLogger.d("receive campaign (inbox) but not started: %s", inApp)
                        return@forEach
                    }
                    if (currentTime >= inApp.endTime) {
                        MinevelLogger.d("receive campaign (inbox) but expired: %s", inApp)
                        return@forEach
                    }
                    inboxes[inApp.notificationId.toString()] = AiqInbox.convertToAiqInbox(inApp)
                } else if (type == CampaignType.CreativeStudio) {
                    // The endpoint is read again for each Creative Studio campaign, and a missing
                    // one is reported as MISSING_CSTUDIO_ENDPOINT.
                    val endpoint = campaignRepository.getCreativeStudioEndpoint()
                    if (endpoint.isNullOrEmpty()) {
                        MinevelLogger.d("receive cs campaign but no endpoint: %s", inApp)
                        logInAppFailure(campaign.notificationId, CampaignError.MISSING_CSTUDIO_ENDPOINT)
                        return@forEach
                    }
                    campaigns.add(campaign.inApp)
                } else {
                    campaigns.add(campaign.inApp)
                }
            } catch (t: Throwable) {
                MinevelLogger.d(t, "process campaign failed: %s", campaign)
            }
        }

        // Store campaigns and update inboxes.
        storeCampaigns(campaigns)
        // The inbox update runs after the in-app campaigns are stored, using only the inboxes
        // collected from this payload.
        AiqInbox.updateInboxes(context, inboxes)
    }

    fun receiveImmediateCampaign(jsonObject: JSONObject) {
        MinevelLogger.d("receive campaign (immediate): %s", jsonObject)

        // Parsed without the id, type and end-time filtering applied in handleReceivedCampaigns.
        val campaign = InAppContent.InAppCampaignUtil.fromJson(jsonObject)

        // Pre-check the icon download.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                // A failed icon download is logged, but the campaign is still stored;
                // startDisplayCheck repeats the check before display.
                ImageCache.downloadFile(context, campaign.icon)?.let {
                    // success
                } ?: run {
                    logInAppFailure(
                        campaign.notificationId,
                        CampaignError.INVALID_CAMPAIGN_ICON,
                    )
                }
                // The immediate campaign is inserted first so it leads the match order. putAll
                // then adds the stored campaigns after it; a stored one with the same id replaces
                // the value but keeps the first position.
                val immediateMap = linkedMapOf(
                    campaign.notificationId to campaign,
                )
                // Keep the stored campaigns and their states.
                lock.withLock {
                    campaigns?.let { campaigns ->
                        immediateMap.putAll(campaigns)
                    }
                }
                // Passing the in-memory objects lets storeCampaigns keep their state and leave
                // their margins unconverted.
                storeCampaigns(immediateMap.values.toList())
            }
            // Match on the main thread once the campaigns are stored.
            matchAndDisplay(
                "aiq_immediate_campaign",
                JSONObject().apply {
                    put("display", "immediately")
                },
                null,
            )
        }
    }

    fun showCampaign(
        currentActivity: Activity?,
        campaign: InAppContent?,
        triggeredByCondition: Boolean,
        matchedEventName: String?,
        matchedEventParameters: JSONObject?,
    ) {
        if (campaign == null || currentActivity == null) {
            MinevelLogger.d("display campaign but invalid state: %s, %s", currentActivity, campaign)
            return
        }

        // Everything below touches views and manager state, so it runs on the main thread.
        MinevelUtil.runOnMainThread {
            try {
                inAppContainer?.let {
                    val activeCampaign = it.campaign
                    // Only condition-triggered displays are deduplicated. Resume and visibility
                    // paths pass false so that the same campaign's view is rebuilt.
                    if (activeCampaign != null && triggeredByCondition && InAppContent.InAppCampaignUtil.isSameNotification(activeCampaign, campaign)) {
                        // Don't display the same campaign again.
                        MinevelLogger.d("display campaign but same: %s", activeCampaign)
                        return@runOnMainThread
                    }
                }

                // The campaign type is validated for each campaign before display.
                val inAppType = CampaignType.fromType(campaign.type) ?: run {
                    MinevelLogger.d("display campaign but invalid type: %s", campaign)
                    return@runOnMainThread
                }

                // No view is built for a control group. The display is recorded and the group
                // reference cleared, so setCampaignVisible will not show it again.
                if (inAppType == CampaignType.ControlGroup) {
                    // Event postback for control group.
                    MinevelLogger.d("display campaign (control group): %s, %s", currentActivity, campaign)
                    MinevelUtil.postMainHandler {
                        logInAppEvent(
                            context,
                            "aiq_cg_received",
                            campaign.notificationId,
                            CampaignType.ControlGroup.type,
                        )
                    }
                    this@InAppManager.recordCampaignDisplay(campaign)
                    this@InAppManager.controlGroupCampaign = null
                    return@runOnMainThread
                }

                // The container gets a clone, so changes made on the view side reach the stored
                // campaign only when syncActiveCampaign copies them back.
                val newCampaign = campaign.clone()
                val newContainer = InAppContainer(
                    currentActivity,
                    newCampaign,
                    matchedEventName,
                    matchedEventParameters,
                    containerListener,
                )
                newContainer.display(triggeredByCondition)
                newContainer.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                // Detaching the previous container is requested before the new one is attached.
                // When hidden, the new container is built but neither attached nor kept in any
                // field.
                this@InAppManager.scheduleDetachContainer()
                if (visible) {
                    MinevelLogger.d("display campaign: %s, %s", currentActivity, newCampaign)
                    this@InAppManager.attachContainer(currentActivity, newContainer)
                } else {
                    MinevelLogger.d("display campaign but campaign invisible: %s, %s", currentActivity, newCampaign)
                }
            } catch (t: Throwable) {
                MinevelLogger.e(t, "Exception in displaying campaign [%d].", campaign.notificationId)

                removeCampaign()

                // Try to match it with the returned value, otherwise use the fallback value.
                val matchedError = CampaignError.fromReason(t.message)
                val campaignError = matchedError ?: CampaignError.DISPLAY_CAMPAIGN_EXCEPTION

                val otherErrorProps =
                    if (matchedError == null) {
                        SdkUtils
                            .buildErrorProperties(
                                currentActivity,
                                Exception(
                                    "Exception in displaying campaign.",
                                    t,
                                ),
                            )
                            ?.toMap()
                    } else {
                        null
                    }

                logInAppFailure(
                    campaign.notificationId,
                    campaignError,
                    otherErrorProps,
                )

                // After the failure is logged, the next campaign after this one is tried for the
                // same event.
                rematchAndDisplay(
                    campaign.notificationId,
                    matchedEventName,
                    matchedEventParameters,
                )
            }
        }
    }

    fun <T : Activity?> pauseCampaignsIn(activityClass: Class<T>?) {
        // A class without a canonical name is ignored. A paused activity blocks both new displays
        // and re-shows on resume.
        activityClass?.canonicalName?.let { activityName ->
            MinevelUtil.runOnMainThread {
                MinevelLogger.d("pauseInAppCampaigns: $activityName")
                pausedActivityNames.add(activityName)
            }
        }
    }

    fun setCampaignVisible(visible: Boolean) {
        MinevelUtil.runOnMainThread {
            // Repeated calls with the same value do nothing.
            if (this@InAppManager.visible == visible) {
                return@runOnMainThread
            }
            this@InAppManager.visible = visible

            MinevelLogger.d("set campaign visibility: %b, %s, %s", visible, controlGroupCampaign, activeCampaign)
            if (this@InAppManager.visible) {
                val resumedActivity = ApplicationStateDetector
                    .getInstance()
                    .latestActivity
                    ?.get() as? Activity
                // Try to display campaign.
                if (resumedActivity != null && isActivityAllowed(resumedActivity)) {
                    // A pending control group is recorded first, then the active campaign's view
                    // is rebuilt. Both pass null event names, so a display failure here does not
                    // lead to a rematch.
                    controlGroupCampaign?.let { controlCampaign ->
                        this@InAppManager.showCampaign(
                            currentActivity = resumedActivity,
                            campaign = controlCampaign,
                            triggeredByCondition = false,
                            matchedEventName = null,
                            matchedEventParameters = null,
                        )
                    }

                    activeCampaign?.let { activeCampaignValue ->
                        this@InAppManager.showCampaign(
                            currentActivity = resumedActivity,
                            campaign = activeCampaignValue,
                            triggeredByCondition = false,
                            matchedEventName = null,
                            matchedEventParameters = null,
                        )
                    }
                }
            } else {
                // State is synced before detaching so the hidden campaign keeps its margin, badge
                // and expanded state. activeCampaign itself is kept for reshowing.
                this@InAppManager.syncActiveCampaign()
                // Detach the container while campaigns are invisible.
                this@InAppManager.scheduleDetachContainer()
            }
        }
    }

    fun removeCampaign() {
        // Resets every piece of display state so that no timer, pending match or container
        // survives. The stored campaigns and their history are left untouched.
        MinevelUtil.runOnMainThread {
            MinevelLogger.d("remove in-app campaign")
            countdownTimer?.cancel()
            countdownTimer = null
            activeCampaign = null
            activeNotificationId = null
            controlGroupCampaign = null
            inAppContainer?.destroy()
            scheduleDetachContainer()
        }
    }

    fun clearCampaigns() {
        MinevelLogger.d("clear campaigns")
        // With the map dropped, every later matchAndDisplay returns false until storeCampaigns
        // runs again.
        lock.withLock {
            campaigns = null
        }
        MinevelUtil.runOnMainThread {
            removeCampaign()
        }
    }

    fun updateCurrentActivity(activity: Activity?) {
        if (activity == null) {
            return
        }

        // Goes through the listener's resume path, so a campaign already on screen moves to this
        // activity.
        MinevelUtil.runOnMainThread {
            MinevelLogger.d("set current activity: %s", activity)
            stateListener.onActivityResumed(activity)
        }
    }

    /**
     * Two-argument form that delegates with no ignored id.
     */
    fun matchAndDisplay(
        eventName: String,
        parameters: JSONObject?,
    ): Boolean = matchAndDisplay(eventName, parameters, null)

    /**
     * Single-shot timer: the tick interval equals the total delay, so onTick has nothing to do and
     * onFinish starts the display check. Example: a delay of 3000 ms fires onFinish after about 3
     * seconds.
     */
    private class DisplayCountdownTimer(
        delayTime: Long,
        private val manager: InAppManager,
        private val campaign: InAppContent,
        private val matchedEventName: String,
        private val matchedEventParameters: JSONObject?,
    ) : CountDownTimer(delayTime, delayTime) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            manager.startDisplayCheck(
                campaign,
                matchedEventName,
                matchedEventParameters,
            )
        }
    }
}
