/*
 * Manages in-app campaigns. It takes in campaign payloads, merges them with display history saved
 * in preferences, and keeps them in an insertion-ordered map guarded by `lock`. When an event is
 * logged, it scans that map for the first campaign whose time window, caps, event condition and
 * preconditions all match. A match is recorded in `activeCampaign`, or in
 * `unhandledControlGroupCampaign` for a control group. After the campaign's delay, it is shown on
 * the main thread as an InAppContainer added to the latest activity's content view.
 * Activity-resume and visibility changes rebuild that view, and container callbacks feed display,
 * close and error results back into history, event logging or a fresh match.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.WorkerThread
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventDbAdapter
import com.minevel.aiqua.sdk.inapp.ConditionMatcher
import com.minevel.aiqua.sdk.inapp.logCloseEvent
import com.minevel.aiqua.sdk.inapp.logInAppEvent
import com.minevel.aiqua.sdk.inapp.model.Badge
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.model.InAppDataModel
import com.minevel.aiqua.sdk.inapp.model.WhenCondition
import com.minevel.aiqua.sdk.inapp.precondition.PreconditionMatcher
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector
import com.minevel.common.json.JSONHelper
import com.minevel.internal.util.DownloadUtil
import com.syleza.sdk.AiqInbox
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
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Built with a context used for preferences, the event database and event logging. The init block
 * registers the lifecycle listener, and if the app is already in the foreground it treats the
 * latest activity as just resumed.
 */
class InAppManager(internal val context: Context) {
    /**
     * Used only when checking preconditions, to fetch logged events against a cutoff timestamp.
     */
    private val dbAdapter: LoggedEventDbAdapter = LoggedEventDbAdapter.getInstance(context)
    private val preferenceRepository = PreferenceRepository(context)
    /**
     * Guards `campaigns` and the campaign objects stored in it. Every call to
     * updateCampaignsHistory in this class runs inside it. It is reentrant, so a thread that
     * already holds it can call code that locks again.
     */
    internal val lock: ReentrantLock = ReentrantLock()

    /**
     * Holds the canonical class names of activities on which campaigns must not appear. Entries
     * are only added, never removed, so a paused activity class stays paused for the life of this
     * manager.
     */
    private val pausedActivityClasses: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    // main thread
    private var inAppContainer: InAppContainer? = null
    /**
     * At most one delayed display is pending at a time. matchAndDisplay cancels the previous timer
     * before arming a new one, and removeInAppCampaign cancels and clears it.
     */
    private var delayTimer: CountDownTimer? = null

    // main thread & locked
    internal var campaigns: LinkedHashMap<Long, InAppContent>? = null
    /**
     * The last matched campaign that is not a control group. It is what gets rebuilt on activity
     * resume and when visibility returns.
     */
    internal var activeCampaign: InAppContent? = null
    /**
     * When false, displayCampaign builds the container but does not attach it, and
     * onCampaignDisplayed ignores display callbacks so hidden campaigns are not counted.
     */
    internal var campaignVisible: Boolean = true
    /**
     * Set when a different campaign becomes active and cleared after its first display callback is
     * counted. A later rebuild of the same campaign, for example on resume, therefore adds no
     * second history entry.
     */
    private var unhandledDisplayedCampaignId: Long? = null
    /**
     * A matched control-group campaign that displayCampaign has not yet processed. Setting
     * visibility back to true replays it.
     */
    private var unhandledControlGroupCampaign: InAppContent? = null

    /**
     * Bridges app lifecycle events to campaign display. It re-shows the current campaign when an
     * activity resumes and sends a one-time exit push on the first move to the background.
     */
    private val applicationStateDetector: ApplicationStateDetector.Listener = object : ApplicationStateDetector.Listener {
        override fun onActivityResumed(activity: Activity) {
            val currentInAppContainer = inAppContainer
            // With no container showing a campaign, there is nothing to carry over to the resumed
            // activity.
            if (currentInAppContainer?.campaign == null) {
                MinevelLogger.Loggers.d("activity resumed (no active campaign): %s", activity)
                return
            }
            if (!isInAppCampaignsResumed(activity)) {
                MinevelLogger.Loggers.d("activity resumed (in app paused): %s, %s", activity, currentInAppContainer)
                return
            }
            MinevelLogger.Loggers.d("activity resumed: %s, %s", activity, currentInAppContainer)
            // Layout state is captured before rebuilding, so the new container keeps the old one's
            // margin, badge and expanded state. `false` is passed as triggeredByCondition so the
            // same-campaign check in displayCampaign does not block recreating the view on the new
            // activity.
            captureActiveCampaignLayoutStatus()
            activity.runOnUiThread {
                displayCampaign(
                    activity,
                    activeCampaign,
                    false,
                    currentInAppContainer.matchedEventName,
                    currentInAppContainer.matchedEventParameters
                )
            }
        }

        override fun onStateChanged(
            oldState: ApplicationStateDetector.State,
            newState: ApplicationStateDetector.State
        ) {
            // exit push
            if (ApplicationStateDetector.State.BACKGROUND == newState && oldState != newState) {
                // The flag is cleared before the message is checked, so the exit push is attempted
                // at most once even when no message is stored.
                if (preferenceRepository.firstLaunch) {
                    preferenceRepository.firstLaunch = false
                    val message = preferenceRepository.firstExitPush
                    if (message.isEmpty()) {
                        return
                    }
                    MinevelLogger.Loggers.d("first exit push: %s", message)
                    val extras = Bundle().apply {
                        putString("message", message)
                    }
                    // The message travels to NotificationJobIntentService under the "message"
                    // extra, along with the action string set below.
                    val notificationJob = Intent(context, NotificationJobIntentService::class.java).apply {
                        action = "QG"
                        putExtras(extras)
                    }
                    NotificationJobIntentService.enqueueWork(context, notificationJob)
                }
            }
        }
    }

    private val inAppContainerListener: InAppContainer.InAppContainerListener =
        object : InAppContainer.InAppContainerListener {

            // Display callbacks arriving while campaigns are hidden are dropped, so they never
            // reach the display history.
            override fun onCampaignDisplayed(notificationId: Long, type: Int) {
                MinevelLogger.Loggers.d("onCampaignDisplayed: %d, visible: %s", notificationId, campaignVisible)
                if (campaignVisible) {
                    handleDisplayedEventAndCampaignStatus(context, notificationId, type)
                }
            }

            override fun onCloseCustomInAppPermanently(view: View, notificationId: Long) {
                MinevelLogger.Loggers.d("onCloseCustomInAppPermanently: %s, %s", notificationId, view)
                // Marks the stored map entry rather than the container's copy, then persists it.
                // isCampaignMatched then refuses this campaign from now on, including after
                // reloads, because applyCampaignHistory carries the flag forward.
                lock.withLock {
                    campaigns?.let { map ->
                        map[notificationId]?.let { campaign ->
                            campaign.closePermanent = true
                            updateCampaignsHistory()
                        }
                    }
                }
            }

            override fun onClose(
                view: View,
                notificationId: Long,
                error: InAppError?,
                errorProperties: Map<String, *>?
            ) {
                // The close or failure event is logged for any notificationId, even one that is no
                // longer the current container's campaign.
                if (error == null) {
                    logCloseEvent(view.context, notificationId)
                } else {
                    sendInAppFailedEvent(notificationId, error, errorProperties)
                }
                val currentInAppContainer = inAppContainer
                val currentCampaign = currentInAppContainer?.campaign
                if (currentCampaign == null || notificationId != currentCampaign.notificationId) {
                    MinevelLogger.Loggers.d(
                        "onClose (inactive): %d, %s, %s",
                        notificationId,
                        currentCampaign?.notificationId,
                        error
                    )
                    return
                }
                MinevelLogger.Loggers.d("onClose: %s, %s", currentCampaign.notificationId, error)
                // These are read before removeInAppCampaign, which destroys and nulls
                // `inAppContainer`.
                val matchedEventName = currentInAppContainer.matchedEventName
                val matchedEventParameters = currentInAppContainer.matchedEventParameters
                removeInAppCampaign()
                // Only failures trigger a rematch. Matching reruns with the same event and ignores
                // this notificationId, so a later campaign in the map can take its place.
                if (error != null) {
                    rematchAndDisplayIfNecessary(notificationId, matchedEventName, matchedEventParameters)
                }
            }
        }

    /**
     * A callback contract for campaign interactions. onClosed defaults both error arguments to
     * null, which is how a normal close is reported.
     */
    interface InAppActionListener {
        fun onBadgeClicked()
        fun onCampaignDisplayed()
        fun onClosed(error: InAppError? = null, errorProperties: Map<String, Any>? = null)
        fun onError(throwable: Throwable?)
    }

    init {
        val currentState = ApplicationStateDetector.getInstance().getState()
        if (ApplicationStateDetector.State.FOREGROUND == currentState) {
            ApplicationStateDetector.getInstance().getLatestActivity()?.get()?.let {
                setCurrentActivity(it)
            }
        }
        ApplicationStateDetector.getInstance().addListener(applicationStateDetector)
    }

    /**
     * Runs on a worker thread, because history loading and asset downloads happen inside
     * updateCampaigns. Each campaign is sorted by type into the in-app list or the inbox map.
     * Entries with an id of -1, an unknown type, or a past end time are dropped.
     */
    @WorkerThread
    fun onReceiveCampaigns(
        jsonObject: JSONObject
    ) {
        val inAppObject = jsonObject.optJSONObject("inapp")
        if (inAppObject == null) {
            MinevelLogger.Loggers.d("receive campaigns but invalid payload: %s", jsonObject)
            return
        }
        val inAppDataModel = InAppDataModel.from(inAppObject)
        MinevelLogger.Loggers.d("receive campaigns: %d", inAppDataModel.campaigns.size)
        val campaignList: MutableList<InAppContent> = ArrayList()
        val aiqInboxMap: MutableMap<String, AiqInbox> = HashMap()
        // Current time in seconds, so startTime and endTime are compared as seconds.
        val now = Utility.getCurrentTimeInSeconds()
        inAppDataModel.campaigns.forEach {
            try {
                if (it.inApp.notificationId == -1L) {
                    MinevelLogger.Loggers.d("receive campaign but invalid notification id: %s", it)
                    // The failure is reported with -1 as its notificationId, because the campaign
                    // has no usable id.
                    sendInAppFailedEvent(-1, InAppError.INVALID_CAMPAIGN_PAYLOAD)
                    return@forEach
                }
                val inAppContent = it.inApp
                val inAppType = InAppType.fromType(inAppContent.type)
                if (inAppType == null) {
                    MinevelLogger.Loggers.d("receive campaign but invalid type: %s", inAppContent)
                    return@forEach
                }
                if (now >= it.inApp.endTime) {
                    MinevelLogger.Loggers.d("receive campaign but ended: %s", inAppContent)
                    return@forEach
                }
                when (inAppType) {
                    InAppType.Inbox -> {
                        // Once the map holds AiqInbox.getRecordLimit() entries, every later inbox
                        // campaign in this payload is dropped in payload order.
                        if (aiqInboxMap.size >= AiqInbox.getRecordLimit()) {
                            MinevelLogger.Loggers.d("receive campaign (inbox) but reach limit: %s", inAppContent)
                            return@forEach
                        }
                        if (now < inAppContent.startTime) {
                            MinevelLogger.Loggers.d("receive campaign (inbox) but not started: %s", inAppContent)
                            return@forEach
                        }
                        if (now >= inAppContent.endTime) {
                            MinevelLogger.Loggers.d("receive campaign (inbox) but expired: %s", inAppContent)
                            return@forEach
                        }
                        val notificationId = inAppContent.notificationId.toString()
                        // If conversion returns null, `!!` throws. The per-campaign catch below
                        // then logs the error and skips only this campaign.
                        val inbox = AiqInbox.convertToAiqInbox(inAppContent)!!
                        aiqInboxMap[notificationId] = inbox
                    }

                    InAppType.CreativeStudio -> {
                        // A Creative Studio campaign is kept only when an endpoint is stored in
                        // preferences. Otherwise the failure is reported and the campaign is
                        // skipped.
                        val endpoint = preferenceRepository.creativeStudioEndpoint
                        if (endpoint.isNullOrEmpty()) {
                            MinevelLogger.Loggers.d("receive cs campaign but no endpoint: %s", inAppContent)
                            sendInAppFailedEvent(it.notificationId, InAppError.MISSING_CSTUDIO_ENDPOINT)
                            return@forEach
                        }
                        campaignList.add(it.inApp)
                    }

                    else -> {
                        campaignList.add(it.inApp)
                    }
                }
            } catch (t: Throwable) {
                // This catch is per campaign, so one malformed entry does not stop the rest of the
                // payload from being processed.
                MinevelLogger.Loggers.d(t, "process campaign failed: %s", it)
            }
        }
        // updateCampaigns replaces the whole map, so campaigns missing from this payload
        // disappear. Their saved history goes too, because the map is what gets written back.
        updateCampaigns(campaignList)
        AiqInbox.updateInboxes(context, aiqInboxMap)
    }

    /**
     * The content is parsed on the caller's thread. The list update runs on IO, then matching runs
     * on Main with the event "aiq_immediate_campaign" and the parameter display=immediately. Only
     * campaigns whose condition names that event can match.
     */
    fun onReceiveImmediateCampaign(
        jsonObject: JSONObject
    ) {
        MinevelLogger.Loggers.d("receive campaign (immediate): %s", jsonObject)
        val inAppContent = InAppContent.from(jsonObject)
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                // updateCampaigns is a worker thread call
                addImmediateCampaign(inAppContent)
            }
            matchAndDisplay("aiq_immediate_campaign", JSONObject().put("display", "immediately"))
        }
    }

    /**
     * Returns true as soon as the first campaign in map order matches and its display is
     * scheduled. The display itself is asynchronous and can still be refused later. The lock is
     * held for the whole scan, so the map cannot be swapped mid-iteration.
     */
    @JvmOverloads
    fun matchAndDisplay(
        eventName: String,
        parameters: JSONObject?,
        ignoredNotificationId: Long? = null
    ): Boolean {
        lock.withLock {
            val currentCampaigns = campaigns
            if (currentCampaigns.isNullOrEmpty()) {
                MinevelLogger.Loggers.d(
                    "match and display but no campaigns: %s, %s, %s",
                    eventName,
                    parameters,
                    ignoredNotificationId
                )
                return false
            }
            // If the ignored id is in the map, every campaign before it and the ignored one itself
            // are skipped, and matching resumes after it. For example, with order A, B, C and B
            // ignored: A is skipped, B flips skip to false, and C is evaluated. If the ignored id
            // is absent, skip starts false and all campaigns are evaluated.
            var skip = ignoredNotificationId != null && currentCampaigns.containsKey(ignoredNotificationId)
            MinevelLogger.Loggers.d("start match and display: %s, %s, %s", eventName, parameters, ignoredNotificationId)
            for (campaign in currentCampaigns.values) {
                val notificationId = campaign.notificationId
                if (ignoredNotificationId != null && ignoredNotificationId == notificationId) {
                    MinevelLogger.Loggers.d(
                        "not matched (ignored): %s, %s, %s, %s",
                        campaign,
                        eventName,
                        parameters,
                        ignoredNotificationId
                    )
                    skip = false
                    continue
                }
                if (skip) {
                    MinevelLogger.Loggers.d(
                        "not matched (skip): %s, %s, %s, %s",
                        campaign,
                        eventName,
                        parameters,
                        ignoredNotificationId
                    )
                    continue
                }
                if (!isCampaignMatched(eventName, parameters, campaign)) {
                    continue
                }
                when (InAppType.fromType(campaign.type)) {
                    // A control group campaign never becomes activeCampaign. It is held separately
                    // so displayCampaign can log it as received without showing a view.
                    InAppType.ControlGroup -> {
                        // check same for unprocessed control group campaign only
                        if (!InAppContent.isSameInAppContent(unhandledControlGroupCampaign, campaign)) {
                            MinevelLogger.Loggers.d(
                                "campaign matched (control group): %s, %s, %s, %s",
                                campaign,
                                eventName,
                                parameters,
                                ignoredNotificationId
                            )
                            unhandledControlGroupCampaign = campaign
                        } else {
                            MinevelLogger.Loggers.d(
                                "campaign matched (control group, same): %s, %s, %s, %s",
                                campaign,
                                eventName,
                                parameters,
                                ignoredNotificationId
                            )
                        }
                    }

                    else -> {
                        // A newly active campaign resets both pending markers. If the campaign is
                        // the same, the markers are kept, but the display below is still re-armed.
                        if (!InAppContent.isSameInAppContent(activeCampaign, campaign)) {
                            MinevelLogger.Loggers.d(
                                "campaign matched: %s, %s, %s, %s",
                                campaign,
                                eventName,
                                parameters,
                                ignoredNotificationId
                            )
                            activeCampaign = campaign
                            unhandledDisplayedCampaignId = campaign.notificationId
                            unhandledControlGroupCampaign = null
                        } else {
                            MinevelLogger.Loggers.d(
                                "campaign matched (same): %s, %s, %s, %s",
                                campaign,
                                eventName,
                                parameters,
                                ignoredNotificationId
                            )
                        }
                    }
                }
                // The timer and the display must run on the main thread. The campaign captured
                // here is the map's instance.
                MinevelUtil.runOnMainThread {
                    delayTimer?.cancel()
                    // delayTime is in seconds. For example, 5 gives a 5000 ms timer whose tick
                    // interval equals the whole delay, so only onFinish matters. A delay of 0 or
                    // less displays at once.
                    val delay = campaign.delayTime * 1000L
                    MinevelLogger.Loggers.d(
                        "arrange display matched campaign: %d, %s, %s, %s",
                        delay,
                        campaign,
                        eventName,
                        parameters
                    )
                    if (delay > 0) {
                        delayTimer = object : CountDownTimer(delay, delay) {
                            override fun onTick(millisUntilFinished: Long) {
                                // only the end of the delay matters
                            }

                            override fun onFinish() {
                                displayCampaignTriggeredByCondition(
                                    campaign,
                                    eventName,
                                    parameters
                                )
                            }
                        }
                            .start()
                    } else {
                        displayCampaignTriggeredByCondition(
                            campaign,
                            eventName,
                            parameters
                        )
                    }
                }
                return true
            }
            MinevelLogger.Loggers.d(
                "finish match and display (not matched): %s, %s, %s",
                eventName,
                parameters,
                ignoredNotificationId
            )
            return false
        }
    }

    /**
     * Shows a campaign on the main thread. triggeredByCondition is true only when the call comes
     * from matching, and then a campaign already shown in the container is left alone. Resume and
     * visibility paths pass false to force a rebuild. Any exception tears the campaign down,
     * reports it and rematches without it.
     */
    fun displayCampaign(
        activity: Activity?,
        campaign: InAppContent?,
        triggeredByCondition: Boolean,
        matchedEventName: String?,
        matchedEventParameters: JSONObject?
    ) {
        if (campaign == null || activity == null) {
            MinevelLogger.Loggers.d("display campaign but invalid state: %s, %s", activity, campaign)
            return
        }
        MinevelUtil.runOnMainThread {
            try {
                // This check is skipped for resume and visibility rebuilds, which must replace the
                // container even when it holds the same campaign.
                inAppContainer?.campaign?.let { current ->
                    if (triggeredByCondition && InAppContent.isSameInAppContent(current, campaign)) {
                        MinevelLogger.Loggers.d("display campaign but same: %s", current)
                        return@runOnMainThread
                    }
                }
                val inAppType = InAppType.fromType(campaign.type)
                if (inAppType == null) {
                    MinevelLogger.Loggers.d("display campaign but invalid type: %s", campaign)
                    return@runOnMainThread
                }
                when (inAppType) {
                    InAppType.ControlGroup -> {
                        MinevelLogger.Loggers.d("display campaign (control group): %s, %s", activity, campaign)
                        // A control group shows no view. It is logged as received, counted in
                        // display history like a shown campaign, and its pending marker is
                        // cleared.
                        MinevelUtil.postMainHandler {
                            // immediately mark campaign received for control group campaign
                            logInAppEvent(
                                context,
                                "aiq_cg_received",
                                campaign.notificationId,
                                InAppType.ControlGroup.type
                            )
                        }
                        updateShownStatusAndCount(campaign)
                        unhandledControlGroupCampaign = null
                    }

                    else -> {
                        // The container gets campaign.clone() rather than the map's instance.
                        // captureActiveCampaignLayoutStatus later adopts the container's instance
                        // as activeCampaign to keep on-screen state across rebuilds.
                        val inAppContent = campaign.clone()
                        val inAppView = InAppContainer(
                            activity,
                            inAppContent,
                            matchedEventName,
                            matchedEventParameters,
                            inAppContainerListener
                        )
                        inAppView.populateCampaign(triggeredByCondition)
                        inAppView.layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // The previous container is detached before the new one is attached, so at
                        // most one container sits in the content view.
                        removeInAppView()
                        // When hidden, the built view is dropped. setCampaignVisible(true)
                        // rebuilds it from activeCampaign later.
                        if (campaignVisible) {
                            MinevelLogger.Loggers.d("display campaign: %s, %s", activity, inAppContent)
                            attachInAppView(activity, inAppView)
                        } else {
                            MinevelLogger.Loggers.d(
                                "display campaign but campaign invisible: %s, %s",
                                activity,
                                inAppContent
                            )
                        }
                    }
                }
            } catch (t: Throwable) {
                MinevelLogger.Loggers.e(t, "Exception in displaying campaign [%d].", campaign.notificationId)
                removeInAppCampaign()
                // An exception whose message equals a reason string maps straight to that
                // InAppError, for example "invalid_campaign_image", with no extra properties. Any
                // other message is reported as DISPLAY_CAMPAIGN_EXCEPTION with details from
                // Utility.getException.
                var reason = InAppError.from(t.message)
                var properties: Map<String, *>? = null
                if (reason == null) {
                    reason = InAppError.DISPLAY_CAMPAIGN_EXCEPTION
                    properties =
                        Utility.getException(activity, Exception("Exception in displaying campaign.", t))
                            ?.let { JSONHelper.toMap(it) }
                }
                sendInAppFailedEvent(campaign.notificationId, reason, properties)
                rematchAndDisplayIfNecessary(campaign.notificationId, matchedEventName, matchedEventParameters)
            }
        }
    }

    /**
     * A null class, or a class without a canonical name such as an anonymous class, is ignored.
     * Pausing takes effect at the next resume or visibility check; it does not remove a container
     * that is already showing.
     */
    fun <T : Activity> pauseInAppCampaigns(activityClass: Class<T>?) {
        if (activityClass == null) return
        val className = activityClass.canonicalName ?: return
        MinevelUtil.runOnMainThread {
            MinevelLogger.Loggers.d("pauseInAppCampaigns: $className")
            pausedActivityClasses.add(className)
        }
    }

    /**
     * Setting the current value again does nothing. Showing replays the pending control group and
     * then the active campaign on the latest activity, unless that activity is paused. Hiding
     * captures layout state and detaches the view but keeps activeCampaign, so it can return.
     */
    fun setCampaignVisible(visible: Boolean) {
        MinevelUtil.runOnMainThread {
            if (campaignVisible == visible) {
                return@runOnMainThread
            }
            campaignVisible = visible
            MinevelLogger.Loggers.d(
                "set campaign visibility: %b, %s, %s",
                campaignVisible,
                unhandledControlGroupCampaign,
                activeCampaign
            )
            if (campaignVisible) {
                val state = ApplicationStateDetector.getInstance().getLatestActivity()
                val activity = state?.get() ?: return@runOnMainThread
                if (!isInAppCampaignsResumed(activity)) {
                    return@runOnMainThread
                }
                unhandledControlGroupCampaign?.let {
                    displayCampaign(activity, it, false, null, null)
                }
                activeCampaign?.let {
                    displayCampaign(activity, it, false, null, null)
                }
            } else {
                captureActiveCampaignLayoutStatus()
                removeInAppView()
            }
        }
    }

    /**
     * Clears all display state, including the pending timer, the active campaign and both pending
     * markers. The campaigns map and its saved history are left untouched.
     */
    fun removeInAppCampaign() {
        MinevelUtil.runOnMainThread {
            MinevelLogger.Loggers.d("remove in-app campaign")
            delayTimer?.cancel()
            delayTimer = null
            activeCampaign = null
            unhandledDisplayedCampaignId = null
            unhandledControlGroupCampaign = null
            inAppContainer?.destroy()
            removeInAppView()
        }
    }

    private fun removeInAppView() {
        MinevelUtil.runOnMainThread {
            val parent = inAppContainer?.parent
            if (parent is ViewGroup) {
                parent.removeView(inAppContainer)
            }
            inAppContainer = null
        }
    }

    fun getCampaignCacheSize(): Int {
        return lock.withLock { campaigns?.size ?: 0 }
    }

    /**
     * The map is nulled without writing to preferences, because updateCampaignsHistory returns
     * early on null. The saved history therefore survives and is merged back by the next
     * updateCampaigns.
     */
    fun clearCampaigns() {
        MinevelLogger.Loggers.d("clear campaigns")
        lock.withLock { campaigns = null }
        MinevelUtil.runOnMainThread {
            removeInAppCampaign()
        }
    }

    /**
     * Goes through the same path as a lifecycle resume, so the current campaign is rebuilt on this
     * activity if it is not paused.
     */
    fun setCurrentActivity(activity: Activity?) {
        if (activity == null) return
        MinevelUtil.runOnMainThread {
            MinevelLogger.Loggers.d("set current activity: %s", activity)
            applicationStateDetector.onActivityResumed(activity)
        }
    }

    /**
     * The activity is looked up when the delay ends, not at match time, so the campaign appears on
     * whichever activity is current then. displayCampaign itself switches to the main thread.
     */
    internal fun displayCampaignTriggeredByCondition(
        campaign: InAppContent,
        eventName: String,
        parameters: JSONObject?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val activity = ApplicationStateDetector.getInstance().getLatestActivity()?.get()
            displayCampaign(activity, campaign, true, eventName, parameters)
        }
    }

    /**
     * An activity class with no canonical name counts as paused, so it never shows campaigns.
     */
    internal fun isInAppCampaignsResumed(activity: Activity): Boolean {
        val activityName = activity::class.java.canonicalName ?: return false
        return !pausedActivityClasses.contains(activityName)
    }

    /**
     * Counts calendar days, not 24-hour spans, by moving both timestamps to midnight in the given
     * zone. For example, 23:30 on one day to 00:10 the next gives 1. Rounding absorbs 23- or
     * 25-hour daylight-saving days: 23h/24h ≈ 0.96 rounds to 1.
     */
    fun getDayDifference(
        startTimestamp: Long,
        endTimestamp: Long,
        timeZone: TimeZone = TimeZone.getDefault()
    ): Long {
        val startCalendar = Calendar.getInstance(timeZone).apply {
            timeInMillis = startTimestamp
            this[Calendar.HOUR_OF_DAY] = 0
            this[Calendar.MINUTE] = 0
            this[Calendar.SECOND] = 0
            this[Calendar.MILLISECOND] = 0
        }
        val endCalendar = Calendar.getInstance(timeZone).apply {
            timeInMillis = endTimestamp
            this[Calendar.HOUR_OF_DAY] = 0
            this[Calendar.MINUTE] = 0
            this[Calendar.SECOND] = 0
            this[Calendar.MILLISECOND] = 0
        }
        val difference = endCalendar.timeInMillis - startCalendar.timeInMillis
        return Math.round(difference.toDouble() / TimeUnit.DAYS.toMillis(1L))
    }

    /**
     * Records one display. It sets shown, appends the current time in milliseconds to
     * displayHistory, re-puts the campaign in the map under the lock, and persists the map. These
     * entries drive the show-once, max-times, interval and cycle checks in isCampaignMatched.
     */
    private fun updateShownStatusAndCount(campaign: InAppContent) {
        MinevelLogger.Loggers.d("update campaign status and count: %d", campaign.notificationId)
        campaign.shown = true
        Utility.setLastNotificationViewed(context, campaign.notificationId)
        lock.withLock {
            campaign.displayHistory.add(System.currentTimeMillis())
            campaigns?.put(campaign.notificationId, campaign)
            updateCampaignsHistory()
        }
    }

    private fun attachInAppView(activity: Activity, newInAppContainer: InAppContainer) {
        // `inAppContainer` is set even if no content view is found. Later removal and capture code
        // therefore still sees it, and removeView is skipped because it has no parent.
        inAppContainer = newInAppContainer
        val contentView = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
        if (contentView != null) {
            contentView.addView(inAppContainer)
        } else {
            MinevelLogger.Loggers.d("attach in-app view but not content view: %s", activity)
        }
    }

    /**
     * check campaign matched
     *
     * @param eventName key
     * @param campaign campaign
     * @return true if matched, false otherwise
     */
    private fun isCampaignMatched(eventName: String, parameters: JSONObject?, campaign: InAppContent): Boolean {
        try {
            val startTime = campaign.startTime
            val endTime = campaign.endTime
            val currentTime = Utility.getCurrentTimeInSeconds()
            if (startTime > currentTime || endTime < currentTime) {
                MinevelLogger.Loggers.d(
                    "not matched (expiry check): %d, %d, %d, %s, %s, %s",
                    currentTime,
                    startTime,
                    endTime,
                    campaign,
                    eventName,
                    parameters
                )
                return false
            }
            val showOnce = campaign.showOnce
            val shown = campaign.shown
            if (showOnce && shown) {
                // already shown this campaign
                MinevelLogger.Loggers.d("not matched (show once): %s, %s, %s", campaign, eventName, parameters)
                return false
            }
            val closePermanently = campaign.closePermanent
            if (closePermanently) {
                MinevelLogger.Loggers.d(
                    "not matched (close permanently): %s, %s, %s",
                    campaign,
                    eventName,
                    parameters
                )
                return false
            }
            val maxNumTimesToShow = campaign.maxNumTimesToShow
            val displayHistory = campaign.displayHistory
            val displayHistorySize = displayHistory.size
            if (maxNumTimesToShow != -1 && maxNumTimesToShow <= displayHistorySize) {
                // reached the max times to show
                MinevelLogger.Loggers.d(
                    "not matched (max times): %d, %d, %s, %s, %s",
                    displayHistorySize,
                    maxNumTimesToShow,
                    campaign,
                    eventName,
                    parameters
                )
                return false
            }

            val whenCond = campaign.whenCond
            if (!matchCampaignCondition(eventName, whenCond, parameters)) {
                MinevelLogger.Loggers.d("not matched (condition): %s, %s, %s", campaign, eventName, parameters)
                return false
            }
            val cycle = campaign.cycle
            // msgInterval is in minutes and converted to milliseconds to compare against the
            // history. For example, 30 becomes 1,800,000 ms.
            val msgInterval = campaign.msgInterval * 1000 * 60
            val currentTimestamp = System.currentTimeMillis()
            if (displayHistory.isEmpty()) {
                if (matchCampaignPrecondition(campaign)) return true
                MinevelLogger.Loggers.d("not matched (precondition, no history): %s, %s, %s", campaign, eventName, parameters)
                return false
            }
            // at least one item in display history
            val lastDisplayTimeStamp = displayHistory[displayHistory.size - 1]
            if (currentTimestamp - lastDisplayTimeStamp < msgInterval) {
                // not to reach the display interval yet
                MinevelLogger.Loggers.d(
                    "not matched (display interval): %d, %d, %d, %s, %s, %s",
                    currentTimestamp,
                    lastDisplayTimeStamp,
                    msgInterval,
                    campaign,
                    eventName,
                    parameters
                )
                return false
            }
            // When frequency is N > 0 and history holds at least N entries, the N-th most recent
            // display must be at least `cycle` calendar days old. For example, with frequency 2,
            // cycle 1 and history [t1, t2, t3], t2 is checked; if t2 was today the day difference
            // is 0 < 1, so the match is refused. Frequency 0 means no such cap.
            val frequency = campaign.frequency
            if (frequency == 0) {
                // no total cap
                if (matchCampaignPrecondition(campaign)) return true
                MinevelLogger.Loggers.d("not matched (precondition, no total cap): %s, %s, %s", campaign, eventName, parameters)
                return false
            }
            val numberOfDaysElapsed = displayHistory.size
            if (frequency > numberOfDaysElapsed) {
                if (matchCampaignPrecondition(campaign)) return true
                MinevelLogger.Loggers.d("not matched (precondition, total cap): %d, %d, %s, %s, %s", numberOfDaysElapsed, frequency, campaign, eventName, parameters)
                return false
            }
            val recordTimeStamp = displayHistory[displayHistory.size - frequency]
            val difference = getDayDifference(recordTimeStamp, currentTimestamp)
            if (difference < cycle) {
                // not to reach the daily cap yet
                MinevelLogger.Loggers.d(
                    "not matched (daily cap): %d, %d, %d, %s, %s, %s",
                    currentTimestamp,
                    recordTimeStamp,
                    cycle,
                    campaign,
                    eventName,
                    parameters
                )
                return false
            }
            if (matchCampaignPrecondition(campaign)) return true
            MinevelLogger.Loggers.d("not matched (precondition): %s, %s, %s", campaign, eventName, parameters)
            return false
        } catch (t: Throwable) {
            MinevelLogger.Loggers.e(t, "match and display exception: %s, %s, %s", campaign, eventName, parameters)
            return false
        }
    }

    /**
     * The event name must equal the condition's name exactly. A blank operator or an empty
     * condition list matches any parameters. "and" requires every condition and "or" requires any
     * one. Any other operator never returns inside the loop, so it ends as true.
     */
    private fun matchCampaignCondition(eventName: String, whenCond: WhenCondition, parameters: JSONObject?): Boolean {
        if (whenCond.eventName != eventName) {
            return false
        }
        val operator = whenCond.operator.lowercase()
        if (operator.isBlank()) {
            return true
        }
        val conditions = whenCond.conditions
        if (conditions.isEmpty()) {
            return true
        }
        if (parameters == null) {
            // Conditions exist but the event carried no parameters. An "inapp_param_missing" event
            // is logged and the match is refused.
            Coordinator.getInstance(context).logEvent("inapp_param_missing")
            return false
        }
        val matcher = ConditionMatcher()
        conditions.forEach {
            val matched = matcher.match(it, parameters)
            when (operator) {
                "and" -> {
                    if (!matched) return false
                }

                "or" -> {
                    if (matched) return true
                }
            }
        }
        return operator != "or"
    }

    /**
     * A campaign without preconditions always passes. Otherwise, events are read from the database
     * with a cutoff of the current time minus the precondition's time range, and
     * PreconditionMatcher decides over those events.
     */
    private fun matchCampaignPrecondition(campaign: InAppContent): Boolean {
        val preconditions = campaign.preconditions ?: return true
        val dueTime = System.currentTimeMillis() - preconditions.timeRange.duration
        val events = dbAdapter.getBeforeTimestamp(dueTime)
        return PreconditionMatcher(preconditions, ConditionMatcher()).match(events)
    }

    /**
     * Saved history can be a JSON object keyed by notificationId or an array of campaign objects,
     * and both are accepted. An empty preference is read as an empty array, and any parse failure
     * yields an empty map, so updateCampaigns proceeds with no history.
     */
    private fun loadCampaignsHistory(): LinkedHashMap<Long, InAppContent> {
        var campaignJSONString = preferenceRepository.campaignIdentifier
        if (campaignJSONString.isEmpty()) {
            campaignJSONString = "[]"
        }
        try {
            val json = JSONTokener(campaignJSONString).nextValue()
            return when (json) {
                is JSONObject -> loadCampaignsHistory(JSONObject(campaignJSONString))
                is JSONArray -> loadCampaignsHistory(JSONArray(campaignJSONString))
                else -> LinkedHashMap()
            }
        } catch (t: Throwable) {
            MinevelLogger.Loggers.e(t, "Parse JSONString failed.")
        }
        return LinkedHashMap()
    }

    /**
     * If the saved copy has a higher messageNo, it returns null and updateCampaigns drops the
     * incoming campaign. Otherwise, the saved shown flag, display history and permanent-close flag
     * are copied onto the incoming campaign. Its content and margin come from the payload.
     */
    private fun applyCampaignHistory(current: InAppContent, previous: InAppContent): InAppContent? {
        if (previous.messageNo > current.messageNo) {
            // history is newer than the received campaign
            return null
        }
        current.shown = previous.shown
        current.displayHistory.let {
            it.clear()
            it.addAll(previous.displayHistory)
        }
        current.closePermanent = previous.closePermanent
        return current
    }

    /**
     * Each caller holds `lock`. Display timestamps later than now are dropped first, for example
     * after the device clock moved back, then the whole map is saved as a JSON array. A campaign
     * that fails to serialize is left out of the array and loses its history on the next load.
     */
    private fun updateCampaignsHistory() {
        if (campaigns == null) return

        val campaignsJSONArray = JSONArray()
        for ((_, campaign) in campaigns!!) {
            val currentTimestamp = System.currentTimeMillis()
            val copiedList = ArrayList(campaign.displayHistory)
            campaign.displayHistory.clear()
            for (timestamp in copiedList) {
                if (timestamp > currentTimestamp) {
                    // invalid display timestamp
                    MinevelLogger.Loggers.d("update campaign history [%d] removing invalid record: %d", campaign.notificationId, timestamp)
                } else {
                    campaign.displayHistory.add(timestamp)
                }
            }
            try {
                campaignsJSONArray.put(campaign.toJsonObject())
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "convert to campaign json failed: %s", campaign)
            }
        }
        Utility.setPreference("campaignIdentifier", campaignsJSONArray.toString(), context)
    }

    /**
     * The new map is built outside the lock and swapped in at once, so matchAndDisplay never sees
     * a half-built map. Campaigns are merged with saved history, their margins are scaled, and
     * asset downloads are started.
     */
    @WorkerThread
    internal fun updateCampaigns(campaignList: List<InAppContent>) {
        val campaignsWithHistory = loadCampaignsHistory()
        val campaignMap = LinkedHashMap<Long, InAppContent>()
        for (c in campaignList) {
            try {
                var campaign = c
                val previousCampaign = campaignsWithHistory[campaign.notificationId]
                if (previousCampaign != null) {
                    val campaignWithHistory = applyCampaignHistory(campaign, previousCampaign)
                    if (campaignWithHistory == null) {
                        MinevelLogger.Loggers.d("add campaign but conflict with history: %d, %d, %s, %s", campaign.messageNo, previousCampaign.messageNo, c, previousCampaign)
                        continue
                    }
                    campaign = campaignWithHistory
                }
                // Margin is scaled from dp to pixels once, here. For example, 16 at density 2.0
                // becomes 32. Margins of zero or less are left unchanged. The scaling does not
                // compound on reload, because margin is not copied from history.
                val density = context.resources.displayMetrics.density
                var margin = campaign.margin
                if (margin > 0) {
                    margin *= density
                    campaign.margin = margin
                }
                if (InAppType.fromType(campaign.type) == InAppType.ControlGroup) {
                    campaignMap[campaign.notificationId] = campaign
                    MinevelLogger.Loggers.d("add campaign (control group): %s", c)
                } else {
                    // Runs on the calling worker thread for every non-control-group campaign.
                    // Control groups have no view, so they skip it.
                    DownloadUtil.downloadFile(context, campaign.icon)
                    campaign.fbCreative?.fbPushCard?.hero?.background?.url?.let { image ->
                        DownloadUtil.downloadFile(context, image)
                    }
                    campaignMap[campaign.notificationId] = campaign
                    MinevelLogger.Loggers.d("add campaign: %s", c)
                }
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "add campaign failed: %s", c)
            }
        }
        lock.withLock {
            campaigns = campaignMap
            updateCampaignsHistory()
        }
    }

    /**
     * Does nothing when no event name is known, as in the resume and visibility paths, which pass
     * null. The failed notificationId is passed as the ignored id, so matching continues after it
     * in map order.
     */
    internal fun rematchAndDisplayIfNecessary(notificationId: Long, matchedEventName: String?, matchedEventParameters: JSONObject?) {
        if (!matchedEventName.isNullOrEmpty()) {
            MinevelLogger.Loggers.d("re-match and display: %s, %s, %s", notificationId, matchedEventName, matchedEventParameters)
            matchAndDisplay(matchedEventName, matchedEventParameters, notificationId)
        }
    }

    /**
     * Keys from errorProperties are put after notificationId and reason, so a property with the
     * same name replaces them in the logged "qg_inapp_failed" event.
     */
    internal fun sendInAppFailedEvent(notificationId: Long, error: InAppError?, errorProperties: Map<String, *>? = null) {
        val eventInfo = JSONObject()
        eventInfo.put("notificationId", notificationId)
        if (error != null) {
            eventInfo.put("reason", error.reason)
        }
        if (errorProperties != null) {
            for ((key, value) in errorProperties) {
                eventInfo.put(key, value)
            }
        }
        Coordinator.getInstance(context).logEvent("qg_inapp_failed", eventInfo)
    }

    companion object {
        /**
         * Object form: keys are notificationIds as strings. A key that is not numeric, or a value
         * that is not an object, throws, and only that entry is skipped.
         */
        fun loadCampaignsHistory(jsonObject: JSONObject): LinkedHashMap<Long, InAppContent> {
            val campaigns = LinkedHashMap<Long, InAppContent>()
            try {
                val iterator = jsonObject.keys()
                while (iterator.hasNext()) {
                    try {
                        val key = iterator.next()
                        val json = jsonObject.getJSONObject(key)
                        val campaign = InAppContent.from(json)
                        campaigns[key.toLong()] = campaign
                    } catch (t: Throwable) {
                        MinevelLogger.Loggers.e(t, "Load history campaigns from JSONObject failed.")
                    }
                }
            } catch (t: Throwable) {
                MinevelLogger.Loggers.e(t, "Load history campaigns from JSONObject failed.")
            }
            return campaigns
        }

        /**
         * Array form: each element must carry its own "notificationId". Elements without one, or
         * elements that are not objects, are skipped individually.
         */
        fun loadCampaignsHistory(jsonArray: JSONArray): LinkedHashMap<Long, InAppContent> {
            val campaigns = LinkedHashMap<Long, InAppContent>()
            val length = jsonArray.length()
            for (i in 0 until length) {
                try {
                    val json = jsonArray.getJSONObject(i)
                    val campaign = InAppContent.from(json)
                    val key = json.getLong("notificationId")
                    campaigns[key] = campaign
                } catch (t: Throwable) {
                    MinevelLogger.Loggers.e(t, "Load history campaigns from JSONArray failed.")
                }
            }
            return campaigns
        }
    }

    /**
     * Runs only when the container still shows the active campaign. The margin and badge are read
     * from the first layout present, checked in order: badge, standard, then custom.
     * activeCampaign is replaced by the container's instance with that state, and with no layout
     * present the margin becomes 0. The next rebuild then starts where the user left it.
     */
    private fun captureActiveCampaignLayoutStatus() {
        val container = inAppContainer ?: return
        val activeCampaign = activeCampaign ?: return
        if (container.campaign?.notificationId != activeCampaign.notificationId) {
            return
        }
        var margin = 0
        var badge: Badge? = null
        val inAppBadgeLayout = container.badge
        val inAppLayout = container.inAppLayout
        val customInAppLayout = container.customInAppLayout
        if (inAppBadgeLayout != null) {
            margin = inAppBadgeLayout.topMargin
            badge = inAppBadgeLayout.campaign.badge
        } else if (inAppLayout != null) {
            margin = inAppLayout.getTopMargin()
            badge = inAppLayout.getBadge().campaign.badge
        } else if (customInAppLayout != null) {
            margin = customInAppLayout.topMargin
            badge = customInAppLayout.badge.campaign.badge
        }
        this.activeCampaign = container.campaign
        this.activeCampaign?.margin = margin.toFloat()
        if (badge != null) {
            this.activeCampaign?.badge = badge
        }
        this.activeCampaign?.expanded = container.expandStatus
    }

    /**
     * Counts a display only for the first callback after a new match, and only while the id still
     * matches activeCampaign. Rebuilds on resume or on a visibility change report again but are
     * ignored here.
     */
    private fun handleDisplayedEventAndCampaignStatus(context: Context, notificationId: Long, type: Int) {
        if (unhandledDisplayedCampaignId == null || unhandledDisplayedCampaignId != notificationId) {
            if (unhandledDisplayedCampaignId != null) {
                MinevelLogger.Loggers.d(
                    "handle campaign displayed event but not unhandled active campaign: %d, %d",
                    notificationId,
                    unhandledDisplayedCampaignId
                )
            }
            return
        }
        val campaign = activeCampaign
        if (campaign == null || campaign.notificationId != notificationId) {
            MinevelLogger.Loggers.d(
                "handle campaign displayed event but not active campaign: %d, %s",
                notificationId,
                activeCampaign?.notificationId
            )
            return
        }
        MinevelUtil.postMainHandler {
            logInAppEvent(context, "qg_inapp_displayed", notificationId, type)
        }
        updateShownStatusAndCount(campaign)
        unhandledDisplayedCampaignId = null
    }

    /**
     * The numeric `type` in a campaign payload. fromType returns null for unknown values:
     * onReceiveCampaigns drops those campaigns and displayCampaign refuses them. In
     * matchAndDisplay, an unknown type falls into the non-control-group branch.
     */
    enum class InAppType(val type: Int) {
        ControlGroup(0),
        Floating(1),
        Image(2),
        Sized(3),
        Inbox(4),
        Html(5),
        CreativeStudio(6);

        companion object {
            @JvmStatic
            fun fromType(type: Int): InAppType? {
                return values().firstOrNull { it.type == type }
            }
        }
    }

    /**
     * Each reason string is sent as "reason" in failure events. from() maps an exception message
     * back to its error and returns null for any other text.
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

        companion object {
            @JvmStatic
            fun from(reason: String?): InAppError? {
                return values().firstOrNull { it.reason == reason }
            }
        }
    }
}
