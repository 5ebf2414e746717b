/*
 * Central singleton that ties together event logging, profile updates, in-app campaign matching,
 * notification storage and attribution, recommendations and inbox access around one weakly held
 * application context. Setup goes through initializeSdk or getInstance and then initialize, which
 * refreshes remote config and, on success or failure, reaches loadRecommendationAndInbox. That
 * method registers the application-state listener, whose foreground transitions call startSession
 * to log launch events, fetch campaigns from the user server and match launch campaigns. Every
 * logEvent variant ends in logEventInternal, which enriches the event with tracking and
 * attribution data, queues it in the EventBatchSender, stores it in the LoggedEventStore and
 * offers it to the InAppCampaignManager. appId, senderId, the instance and the PreferenceStore are
 * static and shared by all callers, while attribution windows and last notification IDs live in
 * shared preferences via SdkUtils.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.minevel.aiqua.api.RecommendationScenario;
import com.minevel.aiqua.geofence.GeofenceCapability;
import com.minevel.aiqua.recommendation.RecommendationApi;
import com.minevel.aiqua.recommendation.RecommendationClient;
import com.minevel.aiqua.recommendation.RecommendationScenarioImpl;
import com.minevel.aiqua.sdk.datacollection.EventBatchSender;
import com.minevel.aiqua.sdk.datacollection.TrackingConfigStore;
import com.minevel.aiqua.sdk.db.event_string.EventStore;
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventStore;
import com.minevel.aiqua.sdk.location.LocationProvider;
import com.minevel.aiqua.sdk.model.LoggedEvent;
import com.minevel.aiqua.sdk.notification.NotificationHelper;
import com.minevel.aiqua.sdk.repo.PreferenceStore;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.minevel.common.ApplicationStateDetector;
import com.minevel.common.Task2;
import com.minevel.common.rest.RestClient;
import com.minevel.common.rest.RestService;
import com.minevel.internal.InternalSdk;
import com.minevel.internal.data.InternalDataStore;
import com.minevel.internal.location.LocationTracker;
import com.minevel.sdk.Minevel;
import com.minevel.sdk.AsyncResult;
import com.minevel.sdk.data.DataTrackingConfig;
import com.minevel.sdk.push.notification.Notification;
import com.minevel.sdk.push.notification.NotificationListener;
import com.syleza.sdk.AiqInbox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is kept in the static instance field and created by getInstance or initializeSdk.
 * Most instance methods re-read contextRef and quietly return when the context has been collected.
 */
public class SdkCoordinator {

    /**
     * Copies of the preference values "senderId" and "appId". resetUserData writes them back into
     * preferences after clearAll wipes them, so they must be set before a renewal.
     */
    private static String senderId;
    private static String appId;
    /**
     * Lazily created and not recreated afterwards; initializeSdk reuses an existing instance and
     * only re-registers its listener.
     */
    private static SdkCoordinator instance = null;
    /**
     * Four worker threads; in this class they only run CampaignFetchTask jobs submitted by
     * fetchCampaignResources.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * A weak reference, so the coordinator does not keep the context alive; callers must expect it
     * to be null at any time.
     */
    private final WeakReference<Context> contextRef;
    final private RestService httpClient;
    private final LoggedEventStore loggedEventStore;
    private final EventStore eventStringStore;
    private final EventBatchSender dataCollector;
    private final InternalDataStore internalDataStore;
    /**
     * Starts true and is updated by stateListener. logEventInternal uses it to decide whether
     * in-app matching runs now or after a delay.
     */
    private boolean foreground = true;
    /**
     * Static flag that logEventInternal clears when a notification_clicked event is logged;
     * nothing in this class sets it back to true.
     */
    static boolean sessionActive = false;

    /**
     * Shared across instances and created on first use by the synchronized getRepository.
     */
    private static PreferenceStore repository;
    /**
     * Stays null until loadRecommendationAndInbox finds a valid recommendation endpoint, so
     * getRecommendation checks it before use.
     */
    private RecommendationApi recommendationManager;
    /**
     * Package-visible so CampaignDisplayTask can reach it. It stays null until
     * initializeInAppManager runs while the static instance exists.
     */
    InAppCampaignManager inAppManager;
    private NotificationListener notificationListener = null;
    /**
     * Holds only the most recent click that arrived with no listener set; a later click overwrites
     * an earlier one.
     */
    private JSONObject pendingNotification = null;
    /**
     * Shared counter for handleActivityIntent retries. It is reset to 0 on every exit path except
     * when the intent has already been handled.
     */
    private int retryCount = 0;
    /**
     * Gates logEventInternal, setProfile and setUserDetails. initializeSdk sets it back to true.
     */
    private boolean sendDataEnabled = true;

    /**
     * Registered with ApplicationStateDetector by loadRecommendationAndInbox. It tracks foreground
     * state and starts a session on each transition into FOREGROUND.
     */
    private final ApplicationStateDetector.Listener stateListener = new ApplicationStateDetector.Listener() {
        @Override
        public void onStateChanged(ApplicationStateDetector.State oldState, ApplicationStateDetector.State newState) {
            // Updated before startSession runs, so events logged during the session see foreground
            // as true and are matched against in-app campaigns at once.
            foreground = newState == ApplicationStateDetector.State.FOREGROUND;
            if (newState == ApplicationStateDetector.State.FOREGROUND) {
                SdkCoordinator.this.startSession();
            }
        }

        // Compares the previously stored geofencing capability with a freshly computed one. Only a
        // change from false to true triggers a user-server fetch that includes geofences.
        public void onActivityResumed(Activity activity) {
            Context context = activity;
            boolean lastAiqGeofencingCapable = SdkCoordinator.getRepository(context).isAiqGeofencingCapable();
            LocationProvider locationProvider = new LocationProvider(context);
            boolean currentAiqGeofencingCapable = new GeofenceCapability(context, locationProvider).refreshCapability();
            if (currentAiqGeofencingCapable && !lastAiqGeofencingCapable) {
                getInstance(context).fetchUserServer(true, true, null);
            }

        }
    };

    /**
     * Always wraps the application context. The first call also runs initialize(true), which skips
     * the server refresh if user details were fetched within the last 12 hours.
     */
    public static SdkCoordinator getInstance(Context context) {
        Context appContext = context.getApplicationContext();

        if (instance == null) {
            instance = new SdkCoordinator(appContext);
            instance.initialize(true);
        }

        return instance;
    }

    public static void setAppId(Context context, String appId) {
        MinevelLogger.d("App ID: %s", appId);
        SdkCoordinator.appId = appId;
        SdkUtils.putString("appId", appId, context);
    }

    /**
     * A null senderId is replaced by the literal "YOUR_SENDER_ID", so a non-empty value is stored
     * and the empty check in initialize passes.
     */
    public static void initializeWithSenderId(Context context, String appId, String senderId) {
        if (senderId == null) {
            senderId = "YOUR_SENDER_ID";
        }
        initializeSdk(context, appId, senderId);
    }

    /**
     * Returns early once an in-app manager exists, so ApplicationStateDetector is not initialized
     * a second time.
     */
    public static void initializeForeground(Application application) {
        if (instance != null && instance.inAppManager != null) {
            return;
        }

        ApplicationStateDetector.initialize(application, ApplicationStateDetector.State.FOREGROUND);
        initializeInAppManager(application);
    }

    /**
     * initializeInAppManager runs before initializeSdk. On a first launch the instance is still
     * null at that point, so the manager is only created later, by fetchUserServer or
     * onActivityStarted.
     */
    public static void initializeBackground(Application application, String appId, String senderId) {
        if (senderId == null) {
            senderId = "YOUR_SENDER_ID";
        }
        ApplicationStateDetector.initialize(application, ApplicationStateDetector.State.BACKGROUND);
        initializeInAppManager(application);
        initializeSdk(application.getApplicationContext(), appId, senderId);
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * Creates the in-app manager if needed and then points it at the started activity; it does
     * nothing when no instance exists yet.
     */
    public static void onActivityStarted(Activity activity) {
        initializeInAppManager(activity.getApplication());
        if (instance != null && instance.inAppManager != null) {
            instance.inAppManager.setCurrentActivity(activity);
        }
    }

    /**
     * Filters the shared inbox map by status flags. For example, (true, false, false) returns only
     * UNREAD inboxes, and (false, false, false) returns an empty array. The order follows the
     * map's iteration order.
     */
    public static AiqInbox[] getInboxes(boolean getUnread, boolean getRead, boolean getDeleted) {
        List<AiqInbox> aiqInboxes = new ArrayList<>();
        for (AiqInbox inbox : AiqInbox.inboxes.values()) {
            if ((getUnread && inbox.status == AiqInbox.Status.UNREAD) || (getRead && inbox.status == AiqInbox.Status.READ) || (getDeleted && inbox.status == AiqInbox.Status.DELETED))
                aiqInboxes.add(inbox);
        }

        AiqInbox[] aiqInboxesToReturn = new AiqInbox[aiqInboxes.size()];
        aiqInboxes.toArray(aiqInboxesToReturn);
        return aiqInboxesToReturn;
    }

    public static void setInboxRecordLimit(int inboxRecordLimit) {
        AiqInbox.updateRecordLimit(inboxRecordLimit);
    }

    /**
     * Returns false.
     */
    public static boolean isDebugMode() {
        return false;
    }

    /**
     * Logs a warning and returns when no coordinator exists. Otherwise it creates the manager at
     * most once per instance.
     */
    private static void initializeInAppManager(Application application) {
        if (instance == null) {
            MinevelLogger.w("initialize InAppManager but coordinator not initialized");
            return;
        }
        if (instance.inAppManager == null) {
            instance.inAppManager = new InAppCampaignManager(application);
        }
    }

    /**
     * synchronized so that concurrent first calls share a single PreferenceStore.
     */
    private static synchronized PreferenceStore getRepository(Context context) {
        if (repository == null) {
            repository = new PreferenceStore(context);
        }
        return repository;
    }

    /**
     * Persists appId and senderId and turns push-notification storage off on every call. It then
     * creates or reuses the instance, applies default windows when unset, re-enables sending and
     * runs an explicit initialize.
     */
    private static void initializeSdk(Context context, String appId, String senderId) {
        setAppId(context, appId);
        SdkCoordinator.senderId = senderId;
        SdkUtils.putString("senderId", senderId, context);
        SdkUtils.putBoolean("pushNotificationStorageEnabled", false, context);
        SessionTracker.INSTANCE.loadPackageInfo(context);
        if (instance == null) {
            MinevelLogger.d("Inside initializeSdk : qg object is null creating new object");
            instance = new SdkCoordinator(context);
        } else {
            // this is to prevent duplicate listeners;
            MinevelLogger.d("Inside initializeSdk : qg object is not null");
            // initialize(false) eventually calls loadRecommendationAndInbox, which adds
            // stateListener only if it is absent; removing it here lets that step re-register it
            // and start a session.
            ApplicationStateDetector.getInstance().removeListener(instance.stateListener);
        }
        // Expired events are purged on each explicit initialization, before new events can be
        // logged.
        instance.loggedEventStore.deleteExpiredEvents();
        // -1 marks a window that was never stored. Defaults of 3600 seconds (view) and 86400
        // seconds (click) are written only then, so values set earlier survive re-initialization.
        if (SdkUtils.getLong(context, "attributionWindow", -1L) == -1L) {
            instance.setAttributionWindow(3600L);
        }
        if (SdkUtils.getLong(context, "clickAttributionWindow", -1L) == -1L) {
            instance.setClickAttributionWindow(86400L);
        }
        instance.sendDataEnabled = true;
        instance.initialize(false);
    }

    /**
     * Opens both event databases before EventBatchSender is built, because the sender receives
     * eventStringStore.
     */
    public SdkCoordinator(Context context) {
        this.contextRef = new WeakReference<>(context);
        RestClient restClient = InternalSdk.getSdk().getRestClient();
        this.httpClient = restClient;
        this.internalDataStore = new InternalDataStore();

        loggedEventStore = LoggedEventStore.getInstance(context);
        loggedEventStore.open();

        eventStringStore = EventStore.obtain(context);
        eventStringStore.openDatabase();

        dataCollector = new EventBatchSender(context, restClient, 5, this.eventStringStore);

        // Notification channels exist only from Android O, so the sound cache clearing and default
        // channel creation are limited to those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SoundCache.clearSoundCache(context);
            NotificationHelper.getInstance(context).createDefaultChannels();
        }

        // Replaces the process-wide default uncaught exception handler each time a coordinator is
        // constructed.
        Thread.setDefaultUncaughtExceptionHandler(
            new MinevelExceptionHandler(this.contextRef.get()));
    }

    /**
     * Runs on every foreground transition and at initialization when the app is already in the
     * foreground. It returns without logging anything if the context has been collected.
     */
    private void startSession() {
        MinevelLogger.d("start session");
        final Context context = contextRef.get();
        if (context == null) return;

        // Passes false, as initialize does. The remote-config callback passes true only when the
        // data-collector enabled flag has changed.
        dataCollector.flush(false);

        // Set application launched if it's first launched
        if (SdkUtils.getLong(context, "firstLaunchTime", 0L) == 0L) {
            long currentTime = System.currentTimeMillis();
            SdkUtils.putLong("firstLaunchTime", currentTime, context);
            // first_app_launched is logged once, when firstLaunchTime is still 0, and before
            // app_launched, so both appear on the first run.
            logEvent("first_app_launched");
        }
        logEvent("app_launched");

        // Collect internal information
        this.internalDataStore.collect(context);
        // Update system information
        SdkUtils.updateSystemInfo(context);
        setProfile("sdkVersion", SdkUtils.getSdkVersion());
        // Launch events are skipped by the in-app matching in logEventInternal. They are matched
        // in this completion handler instead, after the user-server response has delivered
        // campaigns. On a fetch error the handler is not run.
        fetchUserServer(true, checkAndGetForeground(context), () -> {
            boolean inAppMatched = false;
            try {
                // An aiq_immediate_campaign match with display=immediately takes priority; only
                // when it fails are the launch events tried.
                JSONObject jsonObject = new JSONObject().put("display", "immediately");
                inAppMatched = inAppManager.matchAndDisplayEvent("aiq_immediate_campaign", jsonObject);
            } catch (JSONException e) {
                MinevelLogger.e(e, "Error in displaying immediate campaign");
            }
            if (!inAppMatched) {
                // The first-launch campaign is tried at most once per stored marker, whether or
                // not it matches. app_launched is tried whenever nothing matched before it.
                if (!getRepository(context).isFirstLaunchInAppMatched()) {
                    inAppMatched = inAppManager.matchAndDisplayEvent("first_app_launched", null);
                    getRepository(context).markFirstLaunchInAppMatched();
                }
                if (!inAppMatched) inAppManager.matchAndDisplayEvent("app_launched", null);
            }
        });

    }

    /**
     * Returns the freshly refreshed geofencing capability; callers pass it as the fetchGeofence
     * flag of fetchUserServer.
     */
    private Boolean checkAndGetForeground(Context context) {
        LocationProvider locationProvider = new LocationProvider(context);
        return new GeofenceCapability(context, locationProvider).refreshCapability();
    }

    /**
     * Reached from both the success and the failure path of the remote config fetch in initialize.
     * That is where the state listener gets registered and the first session may start.
     */
    private void loadRecommendationAndInbox(String appId, Long minevelId) {
        final Context context = contextRef.get();
        if (context == null) return;
        String endpoint = getRepository(context).getRecommendationEndpoint();
        if (SdkUtils.isValidString(endpoint)) {
            // A new client is built on each call, using the current endpoint and ID. With an
            // invalid endpoint the previous manager, if any, is kept.
            recommendationManager = new RecommendationClient(getRepository(context), loggedEventStore, endpoint, appId, minevelId, httpClient);
        } else {
            MinevelLogger.w("recommendation url is invalid");
        }
        AiqInbox.loadInboxes(context);
        ApplicationStateDetector instance = ApplicationStateDetector.getInstance();
        // The hasListener guard keeps repeated initialization from adding stateListener twice. A
        // session starts here only if the app is already in the foreground, because otherwise the
        // listener will start it.
        if (!instance.hasListener(stateListener)) {
            instance.addListener(stateListener);
            if (instance.getState() == ApplicationStateDetector.State.FOREGROUND) {
                MinevelLogger.d("initialize and start session");
                startSession();
            }
        }
    }

    /**
     * The fallback of 3600 seconds matches the default written by initializeSdk and
     * setAttributionWindow.
     */
    private Long getLastNotificationId() {
        return getAttributionId("lastNotification", "attributionWindow", 3600);
    }

    /**
     * The fallback of 86400 seconds matches the click-window default used elsewhere.
     */
    private Long getLastClickNotificationId() {
        return getAttributionId("lastClickNotification", "clickAttributionWindow", 86400);
    }

    /**
     * win names the preference holding the notification JSON, and key names the preference holding
     * the window length in seconds. It returns null when nothing is stored, when the window has
     * passed, or on bad JSON. A missing time field counts as 0.
     */
    private Long getAttributionId(String win, String key, long defaultValue) {
        Context context = contextRef.get();
        // With a collected context this returns 0 rather than null, so a caller would attach
        // notification ID 0.
        if (context == null) return 0L;

        String notificationJsonString = SdkUtils.getPreferences(context).getString(win, "");
        if (notificationJsonString.isEmpty()) {
            return null;
        }

        try {
            long attributionWindow = SdkUtils.getPreferences(context).getLong(key, defaultValue);
            JSONObject notification = new JSONObject(notificationJsonString);
            long receivedTime = notification.optLong("time", 0);
            // Example: window 3600 and stored time 1000. At a current time of 4000 the difference
            // is 3000, so the id is returned. At 4600 the difference reaches 3600 and the result
            // is null.
            if (SdkUtils.currentTimeSeconds() - receivedTime >= attributionWindow) {
                return null;
            }

            return notification.optLong("id");
        } catch (JSONException ex) {
            MinevelLogger.d(ex, "JSONException in getting the notification id from preferences");
        }

        return null;
    }

    /**
     * Rejects null, any name containing a dot such as "purchase.done", and names longer than 64
     * characters. An empty string is accepted.
     */
    private boolean isValidEventName(String eventName) {
        if (eventName == null) {
            return false;
        }
        if (eventName.contains(".")) {
            MinevelLogger.e("eventName should not contain \".\" ");
            return false;
        }

        if (eventName.length() > 64) {
            MinevelLogger.e("eventName should be maximum of 64 characters");
            return false;
        }

        return true;
    }

    /**
     * Logs one event per element of each array, all under the same name. A JSONException stops the
     * remaining elements and arrays.
     */
    private void logMultiEvents(String eventName, Set arrayFields, boolean eventIdAttribution) {
        try {
            Iterator iterator = arrayFields.iterator();

            while (iterator.hasNext()) {
                JSONArray val = (JSONArray) iterator.next();

                for (int i = 0; i < val.length(); ++i) {
                    this.logEventInternal(eventName, val.getJSONObject(i), null, null, eventIdAttribution);
                }
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "", e);
        }

    }

    /**
     * Builds the event JSON from the name, the parameters, ASI data, the value-to-sum and
     * currency, and optional attribution IDs. It hands the event to the batch sender and the local
     * store, then tries in-app matching. Any Throwable is caught and only logged, so callers never
     * see failures.
     */
    private void logEventInternal(String eventName, final JSONObject extra, final Double valueToSum, final String currency, final boolean eventIdAttribution) {
        Context context = contextRef.get();
        if (context == null) return;
        if (!sendDataEnabled) {
            MinevelLogger.d("log event but send data is disabled: %s, %s", eventName, extra);
            return;
        }

        try {
            if (!isValidEventName(eventName)) {
                return;
            }
            // A notification click marks the session inactive before the event is recorded.
            if ("notification_clicked".equalsIgnoreCase(eventName)) {
                sessionActive = false;
            }
            JSONObject event = new JSONObject();
            event.put("eventName", eventName);
            // With org.json's put, a null extra leaves the parameters key out instead of storing a
            // null value.
            event.put("parameters", extra);

            // ASI keys listed in ASI_PARAM_SET are grouped under an "ads" object. Other ASI keys
            // are copied to the top level, where they can overwrite fields set above.
            JSONObject asiData = this.internalDataStore.getAsiData(context);
            if (asiData != null) {
                for (String key : TrackingParams.ASI_PARAMS) {
                    Object value = asiData.opt(key);
                    if (value != null) {
                        if (TrackingParams.ASI_PARAM_SET.contains(key)) {
                            JSONObject ads = event.optJSONObject("ads");
                            if (ads == null) {
                                ads = new JSONObject();
                            }
                            ads.put(key, value);
                            event.put("ads", ads);
                        } else {
                            event.put(key, value);
                        }
                    }
                }
            }

            // A null valueToSum leaves vts absent from the event.
            event.put("vts", valueToSum);
            // Only a three-character code such as "USD" is attached. Other lengths are dropped
            // without a message, while the value itself is kept.
            if (currency != null && currency.length() == 3) {
                event.put("vtsCurr", currency);
            }

            // Both IDs are read from preferences with their own windows, so an event can carry a
            // click ID after the view window has expired.
            if (eventIdAttribution) {
                // add the notification ID if it is still inside the attribution window
                Long lastNotificationId = this.getLastNotificationId();
                if (lastNotificationId != null) {
                    event.put("notificationId", lastNotificationId);
                    // dripPush is set only when the stored "dp" value equals the attributed
                    // notification ID.
                    if (SdkUtils.getLong(context, "dp", 0L) == lastNotificationId) {
                        event.put("dripPush", true);
                    }
                }

                Long clickNotId = this.getLastClickNotificationId();
                if (clickNotId != null) {
                    event.put("lastClkdNotId", clickNotId);
                }
            }

            long timestamp = System.currentTimeMillis();
            event.put("uuid", UUID.randomUUID().toString());
            // qgts is in whole seconds. For example, 12345678 ms becomes 12345.
            event.put("qgts", timestamp / 1000);
            // The same event object goes both to the batch sender for upload and into the local
            // logged-event store.
            dataCollector.addEvent(event);

            // Save the event in the database.
            LoggedEvent logged = new LoggedEvent(eventName, timestamp, event);
            // The insert comes before the overflow trim, so the newest event is part of the count
            // the trim works on.
            loggedEventStore.insertEvent(logged);
            // Delete the event if the number of events are overflowed
            loggedEventStore.deleteOverflowedEvents();
            // Launch events are matched in startSession's fetch callback, so they are excluded
            // here to avoid a second match.
            final boolean eventIsStart = eventName.equalsIgnoreCase("app_launched")
                || eventName.equalsIgnoreCase("first_app_launched");
            // match immediately
            final InAppCampaignManager inAppCampaignManager = inAppManager;
            if (inAppCampaignManager != null && !eventIsStart) {
                if (!foreground) {
                    MinevelLogger.d("match and display (delay): %s, %s", eventName, extra);
                    // In the background, matching is retried once after 1000 ms and happens only
                    // if the app has come to the foreground by then; otherwise the event is not
                    // matched at all.
                    MinevelUtil.runOnMainThread(1000, () -> {
                        if (foreground) {
                            inAppManager.matchAndDisplayEvent(eventName, extra);
                        } else {
                            MinevelLogger.d("match and display but in background: %s, %s", eventName, extra);
                        }
                    });
                } else {
                    inAppCampaignManager.matchAndDisplayEvent(eventName, extra);
                }
            }
        } catch (Throwable ex) {
            MinevelLogger.d(ex, "Error in sending event: %s, %s, %s, %s, %b", eventName, extra, valueToSum, currency, eventIdAttribution);
        }
    }

    /**
     * Shared path for every profile setter. The key "gcmId" is refused, a null value is sent as
     * JSONObject.NULL so the stored value becomes null, and values that SdkUtils rejects are
     * dropped without a log.
     */
    private void setReservedProfileValue(String key, Object value) {
        String RESERVED_GCM_ID = "gcmId";
        if (RESERVED_GCM_ID.equals(key)) {
            MinevelLogger.e("Keys cannot be %s", RESERVED_GCM_ID);
            return;
        }
        if (value == null) {
            setProfile(key, JSONObject.NULL);
        } else if (SdkUtils.isValidProfileValue(value)) {
            setProfile(key, value);
        }
    }

    /**
     * Returns null when the context is gone, which getMinevelIdString turns into an empty string.
     */
    private Long getMinevelId() {
        if (contextRef.get() == null) {
            return null;
        }
        return SdkUtils.getMinevelId(contextRef.get());
    }

    /**
     * Applies the server settings from each user-server response, then records the response's
     * exit-push object only when none is stored yet, so the first one received is kept.
     */
    private void handleFirstExitPush(JSONObject json) {
        try {
            final Context context = contextRef.get();
            if (context == null) {
                MinevelLogger.d("Skip handling remote message due to lost of context.");
                return;
            }

            // The stored value is read before applyUserServerResponse runs, so that call cannot
            // affect the emptiness check.
            String firstExitPush = getRepository(context).getFirstExitPush();
            ServerSettingsHandler.applyUserServerResponse(context, json);
            if (firstExitPush.isEmpty() && json.has("exit-push")) {
                JSONObject exitPush = json.optJSONObject("exit-push");
                MinevelLogger.d("First exit push message: %s", exitPush);
                if (exitPush != null) {
                    getRepository(context).setFirstExitPush(exitPush.toString());
                }
            }

        } catch (Exception e) {
            MinevelLogger.d(e, "Exception in fetch/add first exit push");
        }
    }

    /**
     * Delegates to a static method of InAppCampaignManager and does not depend on this instance's
     * state.
     */
    public void registerActivityClass(Class clazz) {
        InAppCampaignManager.pauseForActivity(clazz);
    }

    /**
     * Ensures the in-app manager exists, then requests the user server. A successful response goes
     * to the in-app manager, the location tracker and the exit-push handling, in that order,
     * before completionHandler runs.
     */
    public void fetchUserServer(Boolean fetchInApp, Boolean fetchGeofence, Task2 completionHandler) {
        final Context context = contextRef.get();
        if (context == null) return;

        Application application = (Application) context.getApplicationContext();
        initializeInAppManager(application);
        UserServerClient userServer = new UserServerClient(application, httpClient);
        userServer.fetch(fetchInApp, fetchGeofence, (json) -> {
            inAppManager.receiveCampaigns(json);
            LocationTracker.getInstance().onUserServerResponse(json);
            handleFirstExitPush(json);
            if (completionHandler != null) {
                completionHandler.run();
            }
            return null;
        }, (throwable) -> {
            MinevelLogger.e("User server fetching error %s, using cache data", throwable);
            return null;
        });
    }

    public String getMinevelIdString() {
        Long minevelId = getMinevelId();
        return minevelId == null ? "" : minevelId.toString();
    }

    /**
     * synchronized so that two renewals cannot interleave their flush, reset and refresh steps.
     */
    public synchronized void renewMinevelId() {
        Context context = contextRef.get();

        // Check if the context is not available then return
        if (context == null) {
            MinevelLogger.d("renew Minevel Id but no context");
            return;
        }

        MinevelLogger.d("start renewing Minevel Id");

        // Flush all the data in collector
        this.flush(null);

        // false keeps the remote config and generates a new ID. This must run after the flush
        // request and before refreshUserDetails, which repopulates the cleared preferences.
        resetUserData(false);

        refreshUserDetails(context);

        // Refetches campaigns for the new identity, with the geofence flag taken from the current
        // capability.
        fetchUserServer(true, checkAndGetForeground(context), null);
    }

    /**
     * Loads appId and senderId from preferences and stops if either is empty. Implicit calls also
     * stop when user details were fetched less than 12 hours ago. Otherwise it refreshes user
     * details and remote config and ends in loadRecommendationAndInbox.
     */
    public void initialize(boolean implicit) {
        Context context = contextRef.get();
        if (context == null) {
            MinevelLogger.d("initialize but no context: %b", implicit);
            return;
        }

        String appId = SdkUtils.getPreferences(context).getString("appId", "");
        String senderId = SdkUtils.getPreferences(context).getString("senderId", "");
        if (senderId.isEmpty() || appId.isEmpty()) {
            MinevelLogger
                .d("Please call initializeSdk function in onCreate() method");
            return;
        }

        SdkCoordinator.appId = appId;
        SdkCoordinator.senderId = senderId;
        // Uses the static instance, which for getInstance and initializeSdk is the object running
        // this method.
        instance.setActiveProfile(true);

        if (implicit) {
            long lastGetUserDetailsTime = SdkUtils.getPreferences(context).getLong("lastGetUserDetailsTime", 0L);
            // 43200 seconds is 12 hours. Example: last fetch at 1000 and now 40000 gives 39000,
            // which is below the limit, so the implicit call returns here.
            if (SdkUtils.currentTimeSeconds() - lastGetUserDetailsTime < 60 * 60 * 12) {
                // skip
                MinevelLogger.i("initialize (implicit, not fetch): appId=%s, minevelId=%s, senderId=%s",
                    SdkCoordinator.appId, getMinevelIdString(), SdkCoordinator.senderId);
                return;
            }
        }
        MinevelLogger.i("initialize: implicit=%b, appId=%s, minevelId=%s, senderId=%s", implicit,
            SdkCoordinator.appId, getMinevelIdString(), SdkCoordinator.senderId);

        dataCollector.flush(false);

        SdkUtils.updateUserDetails(context);
        // The timestamp is written only on the path that actually refreshes, so the 12-hour check
        // counts from the last real refresh.
        SdkUtils.putLong("lastGetUserDetailsTime", SdkUtils.currentTimeSeconds(), context);

        // Read before the remote fetch, so the callback can tell whether the data-collector
        // enabled flag changed.
        boolean storedFlag = getRepository(context).getDataCollector().isEnabled();
        // Forces the remote config fetch only for explicit calls made while the SDK is past the
        // Created initialization state.
        boolean storedForce = !(implicit) && Minevel.getInitializationState().getValue() != Minevel.InitializationState.Created;
        InternalSdk.getSdk().getRemoteConfig().fetch(context, appId, storedForce, remoteConfig -> {
            MinevelLogger.d("remote config fetched");
            this.internalDataStore.reset();
            this.dataCollector.updateBatchInterval();
            // Passes true to flush only when the remote config carries a data-collector section
            // whose enabled flag differs from the stored one.
            this.dataCollector.flush(
                remoteConfig.getDataCollector() != null && storedFlag != remoteConfig.getDataCollector().isEnabled());

            // collect install referrer event when enabled by the remote config
            if (remoteConfig.getDataCollector() != null && remoteConfig.getDataCollector().shouldCollectInstallReferrer()) {
                this.dataCollector.collectInstallReferrer();
            }

            loadRecommendationAndInbox(appId, getMinevelId());

            Context context1 = contextRef.get();
            if (context1 != null) {
                ServerSettingsHandler.applyRemoteConfig(context1, remoteConfig);
            }
            return null;
        }, throwable -> {
            loadRecommendationAndInbox(appId, getMinevelId());
            return null;
        });
    }

    /**
     * Enables storing of incoming push notifications.
     */
    public void enablePushNotificationStorage() {
        final Context context = contextRef.get();
        if (context == null) return;
        SdkUtils.putBoolean("pushNotificationStorageEnabled", true, context);
    }

    /**
     * Sets the maximum number of notifications that will be stored.
     */
    public void setMaxNumStoredNotifications(long maxNumStoredNotifications) {
        final Context context = contextRef.get();
        if (context == null) return;
        SdkUtils.putLong("maxNumStoredNotifications", maxNumStoredNotifications,
            context);
    }

    /**
     * Gets a JSONArray of all stored notifications.
     */
    public JSONArray getStoredNotifications() {
        final Context context = contextRef.get();
        // Returns null here when the context is gone, while getStoredNotificationsJson returns an
        // empty string in the same case.
        if (context == null) return null;
        return NotificationStorage.getNotifications(context);
    }

    /**
     * Gets a String of JSON representing all stored notifications.
     */
    public String getStoredNotificationsJson() {
        final Context context = contextRef.get();
        if (context == null) return "";
        return NotificationStorage.getNotificationsJson(context);
    }

    /**
     * Removes all stored notifications.
     */
    public void clearStoredNotifications() {
        final Context context = contextRef.get();
        if (context == null) return;
        NotificationStorage.clearNotifications(context);
    }

    /**
     * Remove a specific stored notification from the array.
     */
    public void removeStoredNotification(int idx) {
        final Context context = contextRef.get();
        if (context == null) return;
        NotificationStorage.removeNotification(context, idx);
    }

    public void onStop() {
        Context context = contextRef.get();
        if (context == null) return;
        // Only logs, and only while the context is still available.
        MinevelLogger.d("onstop");
    }

    /**
     * Sets the user ID for the current user.
     */
    public void setUserId(String userId) {
        // This and the following setters pass fixed keys to setReservedProfileValue, so passing
        // null stores a JSON null for that key.
        setReservedProfileValue("user_id", userId);
    }

    /**
     * Sets the name for the current user.
     */
    public void setName(String name) {
        setReservedProfileValue("name", name);
    }

    /**
     * Sets the first name for the current user.
     */
    public void setFirstName(String firstName) {
        setReservedProfileValue("first_name", firstName);
    }

    /**
     * Sets the last name for the current user.
     */
    public void setLastName(String lastName) {
        setReservedProfileValue("last_name", lastName);
    }

    /**
     * Sets the city for the current user.
     */
    public void setCity(String city) {
        setReservedProfileValue("city", city);
    }

    /**
     * Sets the email address of the current user.
     */
    public void setEmail(String email) {
        setReservedProfileValue("email", email);
    }

    /**
     * Sets the day of birth of the current user.
     */
    public void setDayOfBirth(int day) {
        // The int is boxed to an Integer before SdkUtils.isValidProfileValue checks it.
        setReservedProfileValue("day_of_birth", day);
    }

    /**
     * Sets the month of birth of the current user.
     */
    public void setMonthOfBirth(int month) {
        setReservedProfileValue("month_of_birth", month);
    }

    /**
     * Sets the year of birth of the current user.
     */
    public void setYearOfBirth(int year) {
        setReservedProfileValue("year_of_birth", year);
    }

    /**
     * Sets the phone number of the current user.
     */
    public void setPhoneNumber(String phoneNo) {
        setReservedProfileValue("phoneNo", phoneNo);
    }

    /**
     * Sets the UTM source as a profile value.
     */
    public void setUtmSource(String utmSource) {
        setReservedProfileValue("utmSource", utmSource);
    }

    /**
     * Sets the UTM medium as a profile value.
     */
    public void setUtmMedium(String utmMedium) {
        setReservedProfileValue("utmMedium", utmMedium);
    }

    /**
     * Sets the UTM term as a profile value.
     */
    public void setUtmTerm(String utmTerm) {
        setReservedProfileValue("utmTerm", utmTerm);
    }

    /**
     * Sets the UTM content as a profile value.
     */
    public void setUtmContent(String utmContent) {
        setReservedProfileValue("utmContent", utmContent);
    }

    /**
     * Sets the UTM campaign as a profile value.
     */
    public void setUtmCampaign(String utmCampaign) {
        setReservedProfileValue("utmCampaign", utmCampaign);
    }

    /**
     * Captures cookie sync information from the URI.
     */
    public void handleUri(Uri uri) {
        // handles cookie sync
        try {
            // The click event is tracked only when both _lnuid and _lnchid are present and
            // non-blank. The not-follower flags are checked for every URI, and a Throwable from
            // these steps does not stop the internal data store from seeing the URI.
            if (handleLineUid(uri))
                handleLineClick(uri);
            handleLineNotFollower(uri);
        } catch (Throwable ex) {
            MinevelLogger.d(ex, "handle url cookie sync failed: %s", uri);
        }
        // contextRef.get() may be null here; it is passed on unchanged.
        this.internalDataStore.handleUri(contextRef.get(), uri);
    }

    /**
     * Process an activity's intent for URI based tracking.
     */
    public void handleActivityIntent(final Activity activity) {
        // Tracks the activity's intent URI only when automatic URI tracking is enabled. Each
        // intent is processed at most once, because it is marked with the aiq_intent_handled
        // extra.
        if (!this.getDataTrackingConfig().getAutoTrackUriOpened()) {
            this.retryCount = 0;
            return;
        }

        Intent intent = activity.getIntent();
        if (intent == null) {
            MinevelLogger.d("process activity intent but no intent: %s", activity);
            retryCount = 0;
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            retryCount = 0;
            return;
        }

        try {
            // check intent handled
            if (intent.getBooleanExtra("aiq_intent_handled", false)) {
                return;
            }
            intent.putExtra("aiq_intent_handled", true);
        } catch (Throwable ex) {
            MinevelLogger.d(ex, "process activity intent failed");
            // retry 5 times
            if (++retryCount < 5) {
                MinevelLogger.d("retry process activity intent: %d", retryCount);
                MinevelUtil.runOnMainThread(100, () -> handleActivityIntent(activity));
            } else {
                MinevelLogger.d("retry process activity intent failed");
                retryCount = 0;
            }
            return;
        }

        // The counter is reset before handleUri, so a later intent starts with a fresh retry
        // budget.
        retryCount = 0;
        handleUri(data);
    }

    /**
     * Sets the attribution window in seconds. Logged events inside this window after a
     * notification are considered to contain this notification id. A non-positive value is
     * replaced by the default of 3600 seconds.
     */
    public void setAttributionWindow(long sec) {
        Context context = contextRef.get();
        if (context == null) return;
        if (sec <= 0) {
            MinevelLogger.w("Invalid attribution window. Use default value instead");
            sec = 3600;
        }
        SdkUtils.putLong("attributionWindow", sec, context);
    }

    /**
     * Sets the click attribution window in seconds. Logged events inside this window after a
     * notification click are considered to contain this notification id. A non-positive value is
     * replaced by the default of 86400 seconds.
     */
    public void setClickAttributionWindow(long sec) {
        Context context = contextRef.get();
        if (context == null) return;
        if (sec <= 0) {
            MinevelLogger.w("Invalid attribution window. Use default value instead");
            sec = 86400;
        }
        SdkUtils.putLong("clickAttributionWindow", sec, context);
    }

    /**
     * Stores additional custom profile data for the current user.
     */
    public void setProfileValue(String key, Object value) {
        // Goes through the same checks as the reserved setters, so "gcmId" is refused here as
        // well.
        setReservedProfileValue(key, value);
    }

    /**
     * Trims both query values and stores them as line_uid and line_channel_id profile values. It
     * returns false, storing nothing, if either is missing or blank.
     */
    protected boolean handleLineUid(Uri uri) {
        String lineUid = uri.getQueryParameter("_lnuid");
        String channelId = uri.getQueryParameter("_lnchid");

        if (lineUid == null || channelId == null) {
            return false;

        }

        lineUid = lineUid.trim();
        channelId = channelId.trim();

        if (lineUid.isEmpty() || channelId.isEmpty()) {
            return false;

        }

        setProfile("line_uid", lineUid);
        setProfile("line_channel_id", channelId);
        return true;
    }

    /**
     * Boolean.parseBoolean(null) is false, so a missing parameter counts as false. Both the line
     * and qg flags must be true for line_uid and line_channel_id to be cleared to empty strings.
     */
    protected void handleLineNotFollower(Uri uri) {
        String isLineNotFollower = uri.getQueryParameter("aiq_id_line_not_follower");
        if (isLineNotFollower != null) {
            setProfile("line_not_follower", Boolean.parseBoolean(isLineNotFollower));
        }
        String isQGNotFollower = uri.getQueryParameter("qg_not_follower");
        if (isQGNotFollower != null) {
            setProfile("qg_not_follower", Boolean.parseBoolean(isQGNotFollower));
        }
        if (Boolean.parseBoolean(isLineNotFollower) && Boolean.parseBoolean(isQGNotFollower)) {
            setProfile("line_uid", "");
            setProfile("line_channel_id", "");

        }
    }

    /**
     * Expects aiqua_attr in the form "<id>.click". It records the ID as both the last notification
     * and the last clicked notification, logs notification_clicked, and then logs qg_line_click
     * with the URL and any UTM parameters.
     */
    protected void handleLineClick(Uri uri) {
        // Track click event.
        try {
            String aiquaAttr = uri.getQueryParameter("aiqua_attr");
            if (aiquaAttr == null || aiquaAttr.trim().isEmpty()) return;

            // Example: "12345.click" splits into ["12345", "click"] and yields ID 12345.
            // "12345.view" returns early, and "12345.click.x" still passes because only the first
            // two parts are checked.
            String[] splitAiqNotId = aiquaAttr.split("\\.");
            if (splitAiqNotId.length < 2) return;
            if (splitAiqNotId[0].trim().isEmpty()) return;

            if (!splitAiqNotId[1].equalsIgnoreCase("click")) return;

            long notificationID = Long.parseLong(splitAiqNotId[0]);

            if (contextRef.get() != null) {
                // The IDs are stored before the event is logged, so notification_clicked picks
                // them up through attribution.
                SdkUtils.setLastNotificationId(contextRef.get(), notificationID);
                SdkUtils.setLastClickNotificationId(contextRef.get(), notificationID);
            }

            // Goes through logEventInternal, which also clears sessionActive because of this event
            // name.
            logEventWithInfo("notification_clicked", new JSONObject().put("notificationId",
                notificationID));
        } catch (JSONException ex) {
            MinevelLogger.d(ex, "error in handle Line URL");
            return;
        } catch (NumberFormatException e) {
            MinevelLogger.d(e, "Notification ID can not be converted to long");
            return;
        }

        // Track Line URL params.
        try {
            // Reached only after a successful click event; every early return or parse failure
            // above skips qg_line_click as well.
            JSONObject params = new JSONObject();
            // Track the opened URL
            params.put("url", uri.toString());
            // Track custom tracking parameters
            for (String param : TrackingParams.UTM_PARAMS) {
                // Blank UTM values are left out, while non-blank values are stored untrimmed.
                String value = uri.getQueryParameter(param);
                if (value != null && !value.trim().isEmpty()) {
                    params.put(param, value);
                }
            }
            logEventWithInfo("qg_line_click", params);
        } catch (JSONException ex) {
            MinevelLogger.d(ex, "error in handle Line URL");
        }
    }

    /**
     * Reports an exception that occurred in the application.
     */
    public void logException(JSONObject exception) {
        // Recorded as a qg_exception event with attribution on; CampaignFetchTask reports its
        // failures through this method.
        logEventWithSumCurrency("qg_exception", exception, null, null);
    }

    /**
     * Every logEvent variant below resolves to logEventWithSumAttribution. Attribution is on for
     * all of them except logEventWithAttribution, which takes the flag as given.
     */
    public void logEvent(String eventName) {
        logEventWithSumCurrency(eventName, (JSONObject) null, (Double) null, (String) null);
    }

    /**
     * Reports an event specified by name for the current user.
     */
    public void logEventWithValue(String eventName, final double valueToSum) {

        logEventWithSumCurrency(eventName, null, Double.valueOf(valueToSum), null);
    }

    /**
     * Reports an event specified by name for the current user.
     */
    public void logEventWithInfo(String eventName, JSONObject extra) {
        logEventWithSumCurrency(eventName, extra, (Double) null, (String) null);
    }

    public void logEventWithAttribution(String eventName, JSONObject extra, boolean eventIdAttribution) {
        logEventWithSumAttribution(eventName, extra, null, null, eventIdAttribution);
    }

    /**
     * Reports an event specified by name for the current user.
     */
    public void logEventWithValueCurrency(String eventName, final double valueToSum,
                                          final String currency) {
        // The primitive double is boxed to a Double before being passed to
        // logEventWithSumCurrency.
        logEventWithSumCurrency(eventName, (JSONObject) null, valueToSum, currency);
    }

    /**
     * Logs an event specified with an event name and a JSONObject containing additional parameters
     * for the event.
     */
    public void logEventWithSum(String eventName, JSONObject extra, final Double valueToSum) {
        logEventWithSumCurrency(eventName, extra, valueToSum, (String) null);
    }

    /**
     * Logs an event specified with an event name and a JSONObject containing additional parameters
     * for the event.
     */
    public void logEventWithSumCurrency(String eventName, JSONObject extra,
                                        final Double valueToSum, final String currency) {
        logEventWithSumAttribution(eventName, extra, valueToSum, currency, true);
    }

    /**
     * Logs an event specified with an event name and a JSONObject containing additional parameters
     * for the event.
     */
    public void logEventWithSumAttribution(String eventName, JSONObject extra,
                                           final Double valueToSum, final String currency,
                                           final boolean eventIdAttribution) {
        logEventInternal(eventName, extra, valueToSum, currency, eventIdAttribution);
    }

    /**
     * Logs a conversion event. If <code>convParameter</code> contains array fields, the
     * event will be split into two events, one for non-array fields and one for array fields.
     * The event for array fields will be expanded as multiple events where each of them only
     * contains one element of each array field. The <code>cvtName</code> argument overwrites the
     * default event name of event for array fields. The default event name is prefix the
     * <code>eventName</code> with <i>qg_cvt_</i>.
     */
    public void logConversionEvent(String eventName, JSONObject convParameter, Double valueToSum, String currencyCode, String cvtName, boolean eventIdAttribution) {

        // Nothing at all is logged when convParameter has no array field that qualifies under
        // hasArrayFields, including when an object value appears in it.
        if (hasArrayFields(convParameter)) {
            String defaultCvtName = "qg_cvt_" + eventName;
            if (cvtName == null || cvtName.isEmpty()) {
                cvtName = defaultCvtName;
            }
            // Example: {"total":5,"items":[{"id":1},{"id":2}]} logs eventName with total=5 and
            // items as its string form, followed by two cvtName events with parameters {"id":1}
            // and {"id":2}.
            Pair<JSONObject, Set<JSONArray>> pair = splitArrayFields(convParameter);
            logEventWithSumCurrency(eventName, pair.first, valueToSum, currencyCode);
            logMultiEvents(cvtName, pair.second, eventIdAttribution);
        }
    }

    /**
     * Returns the parameters with each valid array replaced by its string form, plus the set of
     * those arrays in sorted key order. It returns null on a JSONException.
     */
    Pair<JSONObject, Set<JSONArray>> splitArrayFields(final JSONObject convParam) {
        try {
            JSONObject nonArrEvent = new JSONObject();
            Set<JSONArray> arrSet = new LinkedHashSet<>();
            Iterator i = convParam.keys();
            List<String> keyList = new ArrayList<>();
            while (i.hasNext()) {
                keyList.add((String) i.next());
            }
            // Sorting the keys makes the order of the cvt events follow key names rather than
            // JSONObject's internal order.
            Collections.sort(keyList);
            Iterator keyIterator = keyList.iterator();

            while (true) {
                while (keyIterator.hasNext()) {
                    String k = (String) keyIterator.next();
                    Object v = convParam.get(k);
                    if (v instanceof JSONArray && isValidArray((JSONArray) v)) {
                        // The set is a LinkedHashSet, which keeps insertion order; JSONArray does
                        // not override equals, so distinct arrays are all kept.
                        arrSet.add((JSONArray) v);
                        nonArrEvent.put(k, v.toString());
                    } else {
                        nonArrEvent.put(k, v);
                    }
                }

                Pair<JSONObject, Set<JSONArray>> result = new Pair<>(nonArrEvent, arrSet);
                return result;
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "", e);
            return null;
        }
    }

    /**
     * Returns true only when at least one value is a JSONArray and no invalid array or JSONObject
     * value is met first. Scanning stops at the first such value with false.
     */
    public boolean hasArrayFields(JSONObject jsonObject) {
        boolean hasArray = false;

        try {
            Iterator keyIterator = jsonObject.keys();

            while (keyIterator.hasNext()) {
                String k = (String) keyIterator.next();
                Object v = jsonObject.get(k);
                if (v instanceof JSONArray) {
                    hasArray = true;
                    if (!this.isValidArray((JSONArray) v)) {
                        return false;
                    }
                }

                if (v instanceof JSONObject) {
                    return false;
                }
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "", e);
            return false;
        }

        return hasArray;
    }

    /**
     * Valid means every element is a JSONObject that isFlatObject accepts; an empty array counts
     * as valid.
     */
    public boolean isValidArray(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); ++i) {
                Object v = jsonArray.get(i);
                if (!(v instanceof JSONObject) || !this.isFlatObject((JSONObject) v)) {
                    return false;
                }
            }

            return true;
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "", e);
            return false;
        }
    }

    /**
     * Returns true when no value is a JSONObject or JSONArray. For example {"a":1,"b":"x"} is
     * flat, while {"a":[1]} and {"a":{}} are not.
     */
    public boolean isFlatObject(JSONObject jsonObject) {
        try {
            Iterator keyIterator = jsonObject.keys();

            Object v;
            do {
                if (!keyIterator.hasNext()) {
                    return true;
                }

                String k = (String) keyIterator.next();
                v = jsonObject.get(k);
                if (v instanceof JSONObject) {
                    return false;
                }
            } while (!(v instanceof JSONArray));

            return false;
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "", e);
            return false;
        }
    }

    /**
     * Stores additional custom profile data for the current user.
     */
    public void setProfile(String key, Object value) {
        // Profile values go straight to the batch sender, without passing through
        // logEventInternal.
        if (!sendDataEnabled) {
            MinevelLogger.d("log profile but send data is disabled: %s, %s", key, value);
            return;
        }
        dataCollector.setProfileValue(key, value);
    }

    /**
     * Stores a set of profile data for the current user.
     */
    public void setUserDetails(JSONObject userDetails) {
        if (!sendDataEnabled) {
            MinevelLogger.d("log user details but send data is disabled: %s", userDetails);
            return;
        }
        dataCollector.setUserDetails(userDetails);
    }

    /**
     * Clear all user details
     */
    public void run() {
        // Clears the user details held by the batch sender; no event is logged.
        dataCollector.clearUserDetails();
    }

    /**
     * Flushes all events that have not yet been sent.
     */
    public void flush(AsyncResult result) {
        // A null result is accepted and is also passed on.
        MinevelLogger.d("flush: %s", result);
        // renewMinevelId() passes null here.
        dataCollector.addResult(result);
    }

    /**
     * Disable location collection
     */
    public void disableLocationCollection() {
        // Save location collection status if data tracking config is available
        DataTrackingConfig config = getDataTrackingConfig();
        // The config is read through getDataTrackingConfig. Without a context that yields a
        // default config, and setDataTrackingConfig then writes nothing.
        config.setCollectLocation(false);
        setDataTrackingConfig(config);
    }

    /**
     * Creates a {@link RecommendationScenario} object to request recommendations for a specified
     * scenario.
     */
    public RecommendationScenario getRecommendationScenario(String scenarioId) {
        // recommendationManager may still be null here; it is passed into the scenario as it is.
        return new RecommendationScenarioImpl(scenarioId, recommendationManager);
    }

    /**
     * Requests recommendations from a specified scenario.
     */
    public void getRecommendation(String scenarioId, String code, JSONObject params, AsyncResult result) {

        // Returns without calling the result when no manager exists, so the caller's callback
        // never fires in that case.
        if (recommendationManager == null) {
            MinevelLogger.w(
                "getRecommendationWithScenarioId() called while Minevel SDK is initializing or recommendation url is invalid");
            return;
        }

        this.recommendationManager
            .getRecommendationWithScenarioId(scenarioId, code, params,
                new AsyncResult<JSONObject>(result) {
                    @Override
                    public void onSuccess(JSONObject param) {
                        // The impression is logged before the caller's result is completed, and
                        // only for a non-null response.
                        if (param != null) {
                            logRecommendationImpression(param);
                        }
                        super.onSuccess(param);
                    }
                });
    }

    /**
     * Logs recommendation_impression with attribution off when the response has an items array
     * that is non-empty, or when expType is "no_rec" and an items array is present, even an empty
     * one. Without an items array, nothing is logged.
     */
    void logRecommendationImpression(JSONObject recRes) {
        if (recRes == null)
            return;

        try {
            JSONObject recParams = new JSONObject();
            recParams.put("scenario_id", recRes.optString("scenarioId"))
                .put("model_id", recRes.optString("modelId"))
                .put("recommendation_id", recRes.optString("recId"));

            // only log impression if "items" is an array
            JSONArray items = recRes.optJSONArray("items");
            String expType = recRes.optString("expType");

            if (items != null) {
                if (items.length() >= 1 || "no_rec".equals(expType)) {
                    // log event
                    this.logEventWithAttribution("recommendation_impression", recParams, false);
                }
            }
        } catch (JSONException ex) {
            MinevelLogger.e(ex, "Error getting recommendation parameters");
        }
    }

    /**
     * Logs an event for recommendation clicks.
     */
    public void logRecommendationClicked(String scenarioId, String modId, String code, String recId) {
        // All four values must pass SdkUtils.isValidString; otherwise only a debug message is
        // written and no event is logged.
        if (SdkUtils.isValidString(scenarioId)
            && SdkUtils.isValidString(modId)
            && SdkUtils.isValidString(code)
            && SdkUtils.isValidString(recId)) {
            try {
                JSONObject clickParams = new JSONObject()
                    .put("scenario_id", scenarioId)
                    .put("model_id", modId)
                    .put("product_id", code)
                    .put("recommendation_id", recId);
                // The event is logged through the static instance rather than this object.
                instance.logEventWithAttribution("recommendation_clicked", clickParams, false);
            } catch (JSONException ex) {
                MinevelLogger.d(ex, "Error Logging Recommendation Clicked");
            }
        } else {
            MinevelLogger.d("Recommendation Clicked: invalid parameters");
        }
    }


    /**
     * Sets whether in-app campaigns should be visible to the user
     */
    public void setInAppVisible(boolean visible) {
        // This check and the two below log an error and return when the in-app manager has not
        // been created yet.
        if (inAppManager == null) {
            MinevelLogger.e("Failed to set in-app campaigns since inAppManager is null.");
            return;
        }
        inAppManager.setVisible(visible);
    }

    /**
     * Hides all in-app campaigns
     */
    public void hideInAppCampaigns() {
        if (inAppManager == null) {
            MinevelLogger.e("Failed to hide in-app campaigns since inAppManager is null.");
            return;
        }
        inAppManager.scheduleCampaignRemoval();
    }

    /**
     * Displays an in-app campaign immediately
     */
    public void handleRealtimeCampaign(JSONObject campaignObject) {
        if (inAppManager == null) {
            MinevelLogger.e("Failed to handle realtime campaign since inAppManager is null.");
            return;
        }
        inAppManager.receiveImmediateCampaign(campaignObject);
    }

    public void fetchCampaignResources(Activity activity, JSONObject resourcesObject) {
        // Work is queued on the four-thread executor; see CampaignFetchTask for parsing, the icon
        // download and the display step.
        executor.execute(new CampaignFetchTask(this, resourcesObject, activity));
    }

    /**
     * Get data tracking configuration of a certain user
     */
    public DataTrackingConfig getDataTrackingConfig() {
        // A new TrackingConfigStore is built on each call. Without a context a fresh
        // DataTrackingConfig is returned, and changes to it are not saved.
        if (this.contextRef.get() != null) {
            TrackingConfigStore configStore = new TrackingConfigStore(this.contextRef.get(),
                this.dataCollector);
            return configStore.getConfig();
        } else {
            return new DataTrackingConfig();
        }
    }

    /**
     * Set data tracking configuration of a certain user
     */
    public void setDataTrackingConfig(DataTrackingConfig config) {
        if (this.contextRef.get() != null) {
            TrackingConfigStore configStore = new TrackingConfigStore(this.contextRef.get(),
                this.dataCollector);
            configStore.setConfig(config);
        }
    }

    /**
     * Sends a request for inbox messages
     */
    public void fetchInboxMessages(AsyncResult asyncResult) {
        final Context context = contextRef.get();
        if (context != null) {
            // Without a context the request is not sent and asyncResult is never called.
            AiqInbox.fetchInboxMessages(context, asyncResult);
        }
    }

    /**
     * Set notification listener
     */
    public void setNotificationListener(NotificationListener listener) {
        // The pending click is delivered at most once, right after the listener is stored.
        MinevelLogger.d("set notification listener");
        notificationListener = listener;
        // Deliver a click that arrived before the listener was set
        if (pendingNotification != null) {
            notifyNotificationClicked(pendingNotification);
            pendingNotification = null;
        }
    }


    /**
     * Set whether the application has active profile. This will affect segmentation and reporting
     * of several features.
     */
    public void setActiveProfile(boolean hasActiveProfile) {
        MinevelLogger.d("set active profile: %b", hasActiveProfile);
        // Written directly to the batch sender, so it is not blocked when sending data is
        // disabled.
        dataCollector.setProfileValue("aiq_active_profile", hasActiveProfile);
    }

    /**
     * Get whether send data is enabled.
     */
    public boolean isSendDataEnabled() {
        return sendDataEnabled;
    }

    /**
     * Set whether send data is enabled. While disabled, events, profile values and user details
     * are not recorded.
     */
    public void setSendDataEnabled(boolean enable) {
        MinevelLogger.d("enable send data: %b", enable);
        // Takes effect for later calls only; events already queued in the batch sender are not
        // removed.
        sendDataEnabled = enable;
    }

    /**
     * Renew or switch the Application Id
     */
    public void resetUserData(boolean switchAppId) {
        // Clears preferences, campaigns, notifications, inboxes and all stored events. It then
        // puts back the launch time and the install-referrer flag. true keeps the current ID;
        // false restores the remote config and generates a new ID.
        Context context = contextRef.get();
        if (context == null) {
            MinevelLogger.d("reset user data but no context: %b", switchAppId);
            return;
        }

        MinevelLogger.d("start reset user data: %b", switchAppId);

        // The ID is read before clearAll, because afterwards it is no longer stored.
        long minevelId = SdkUtils.getMinevelId(context);
        // retain remote config when renew App Id
        Map remoteConfig = null;
        if (!switchAppId) {
            // Exported only for a renewal, so switching app IDs starts without the previous remote
            // config values.
            remoteConfig = InternalSdk.getSdk().getRemoteConfig().exportValues(context);
        }

        // Both values are captured before clearAll so that they can be written back at the end.
        long lastLaunchTime = getRepository(context).getAppLaunchedTime();
        boolean isReferrerUpdated = getRepository(context).isInstallReferrerUpdated();

        // Clear all stored preference data
        getRepository(context).clearAll();

        if (inAppManager != null) {
            // Campaigns are cleared only if the manager exists; it is not created here.
            inAppManager.clearCampaigns();
        }
        NotificationJobIntentService.resetNotificationList();
        AiqInbox.clearAiqInbox();
        // The inboxes are reloaded straight after clearing, so the in-memory map reflects the
        // cleared storage.
        AiqInbox.loadInboxes(context);

        // Delete all logged data
        loggedEventStore.deleteAllEvents();
        // Both event stores and the batch sender's cache are emptied, so no event from the
        // previous identity remains stored.
        eventStringStore.deleteAll();
        dataCollector.clearCache();

        // A switch keeps the previous Minevel ID. A renewal generates a new one and rewrites appId
        // and senderId from the static fields, because clearAll() removed them.
        if (switchAppId) {
            MinevelLogger.d("set Minevel Id: %s", minevelId);
            SdkUtils.setMinevelId(context, minevelId);
        } else {
            // Renew Minevel ID
            Long newMinevelId = SdkUtils.generateMinevelId(context);
            MinevelLogger.d("renew Minevel Id: appId=%s, minevelId=%s, senderId=%s",
                SdkCoordinator.appId, newMinevelId, SdkCoordinator.senderId);
            // Set App Id
            SdkUtils.putString("appId", SdkCoordinator.appId, context);
            // Set Sender Id
            SdkUtils.putString("senderId", SdkCoordinator.senderId, context);
        }

        // Restore the launch time after renew
        getRepository(context).setAppLaunchedTime(lastLaunchTime);
        // Restored after the ID step, so clearAll does not leave these two values reset.
        getRepository(context).setInstallReferrerUpdated(isReferrerUpdated);

        // reset remote config
        if (remoteConfig != null) {
            // Restored after the new ID has been written, so the renewed identity keeps the
            // earlier remote settings.
            InternalSdk.getSdk().getRemoteConfig().restoreValues(context, remoteConfig);
        }
        MinevelLogger.d("finish reset user data: %b", switchAppId);
    }

    /**
     * Same refresh steps as initialize, without the remote config fetch. It updates the timestamp
     * that the implicit 12-hour check reads.
     */
    public void refreshUserDetails(Context context) {
        // Update system information
        SdkUtils.updateSystemInfo(context);
        setProfile("sdkVersion", SdkUtils.getSdkVersion());

        SdkUtils.updateUserDetails(context);
        SdkUtils.putLong("lastGetUserDetailsTime", SdkUtils.currentTimeSeconds(), context);
    }

    public void deleteSwitchAppIdEvents() {
        // Removes aiq_switch_app_id events from both stores and logs how many were deleted from
        // each.
        int ev = eventStringStore.deleteEventsByName("aiq_switch_app_id");
        int lv = loggedEventStore.deleteEventsByName("aiq_switch_app_id");
        MinevelLogger.d("delete switch App ID events: %d, %d", ev, lv);
    }

    /**
     * Without a listener the click is parked in pendingNotification for setNotificationListener.
     * Otherwise the payload is converted to a Notification and the listener is called. Any
     * Throwable from the conversion or from the listener is only logged.
     */
    protected void notifyNotificationClicked(JSONObject data) {

        NotificationListener listener = notificationListener;
        if (listener == null) {
            MinevelLogger.d("notify notification clicked but listener not set");
            pendingNotification = data;
            return;
        }
        try {
            MinevelLogger.d("notify notification clicked");
            Notification notification = Notification.from(data);
            // delete the quick reply keys before calling the listeners;
            Map<String, String> keyValues = notification.getKeyValuePairs();
            // Quick reply keys are removed from the map returned by getKeyValuePairs, so the
            // listener does not see them.
            if (keyValues != null) {
                for (String key : TrackingParams.QUICK_REPLY_KEYS) {
                    keyValues.remove(key);
                }
            }
            listener.onClicked(notification);
        } catch (Throwable ex) {
            MinevelLogger.e(ex, "Invalid notification payload: %s", data);
        }
    }

}
