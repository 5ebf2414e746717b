package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minevel.aiqua.api.RecommendationScenario;
import com.minevel.aiqua.geofence.GeofenceCapability;
import com.minevel.aiqua.recommendation.RecommendationRemoteService;
import com.minevel.aiqua.recommendation.RecommendationScenarioImpl;
import com.minevel.aiqua.recommendation.RecommendationService;
import com.minevel.aiqua.sdk.datacollection.DataCollector;
import com.minevel.aiqua.sdk.datacollection.DataTracker;
import com.minevel.aiqua.sdk.db.event_string.EventStringDbAdapter;
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventDbAdapter;
import com.minevel.aiqua.sdk.inapp.model.InAppContent;
import com.minevel.aiqua.sdk.location.LocationManagerImpl;
import com.minevel.aiqua.sdk.model.LoggedEvent;
import com.minevel.aiqua.sdk.notification.AiqNotificationManager;
import com.minevel.aiqua.sdk.repo.PreferenceRepository;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.minevel.common.ApplicationStateDetector;
import com.minevel.common.SimpleCompletionHandler;
import com.minevel.common.rest.RESTClient;
import com.minevel.internal.MinevelSdk;
import com.minevel.internal.data.DeepLinkTracker;
import com.minevel.internal.location.GeofenceServiceManager;
import com.minevel.internal.util.DownloadUtil;
import com.minevel.sdk.Minevel;
import com.minevel.sdk.AsyncResult;
import com.minevel.sdk.data.DataTrackingConfig;
import com.minevel.sdk.push.notification.Notification;
import com.minevel.sdk.push.notification.NotificationListener;
import com.syleza.qg.BuildConfig;
import com.syleza.sdk.AIQP;
import com.syleza.sdk.AiqInbox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyleZa (QG) SDK objects and methods wrapper. The specific method
 * signatures can be found in this {@link Coordinator class}.
 */
public class Coordinator {

    // A default prefix to distinguish regular events and special events
    private static final String DEFAULT_CONVERTED_EVENT_PREFIX = "qg_cvt_";
    // QG coordinator object that perform as the main bridge between SDK users and SDK itself
    private static Coordinator coordinator = null;
    /**
     * One repository is shared by all instances and created lazily.
     */
    private static PreferenceRepository preferenceRepository;
    private final RESTClient restClient;
    private final DataCollector dataCollector;
    private final LoggedEventDbAdapter loggedEventDbAdapter;
    private final EventStringDbAdapter eventStringDbAdapter;
    private final DeepLinkTracker deepLinkTracker;
    private final WeakReference<Context> contextReference;
    /**
     * Used only by displayInAppCampaign.
     */
    private final ExecutorService demoAppExecutor = Executors.newFixedThreadPool(4);
    private InAppManager inAppManager;
    private RecommendationService recommendationService;
    private NotificationListener listener = null;
    /**
     * Holds at most one clicked notification until a listener is set.
     */
    private JSONObject unhandledClickedNotification = null;

    static boolean showDripPush = false;

    private static String appId;
    private static String senderId;

    /**
     * Starts as true until the state detector reports otherwise.
     */
    private boolean isAppInForeground = true;
    private final ApplicationStateDetector.Listener applicationStateListener =
            new ApplicationStateDetector.Listener() {
        @Override
        public void onStateChanged(
                @NotNull ApplicationStateDetector.State oldState,
                @NotNull ApplicationStateDetector.State newState
        ) {
            // The flag is set before the session starts, so events logged during startSession
            // already see the foreground state.
            isAppInForeground = newState == ApplicationStateDetector.State.FOREGROUND;
            if (newState == ApplicationStateDetector.State.FOREGROUND) {
                startSession();
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Refetches user data, including geofences, only when geofencing has just become
            // possible, that is stored false and current true. A loss of capability triggers
            // nothing.
            boolean preCapability = getPreferenceRepository(activity).getGeofencingCapable();
            LocationManagerImpl locationManager = new LocationManagerImpl(activity);
            boolean curCapability = new GeofenceCapability(activity, locationManager).getCapability();
            if (curCapability && !preCapability) {
                getInstance(activity).fetchAndUpdateUserData(true, true, null);
            }
        }
    };

    /**
     * Get the instance of the QG Coordinator
     *
     * @param context application context
     * @return the instance of the QG Coordinator
     */
    public static Coordinator getInstance(Context context) {
        // Always works with the application context. The first call creates the instance and runs
        // an implicit initialize, which stops early until initializeSdk has stored the ids.
        context = context.getApplicationContext();
        if (coordinator == null) {
            coordinator = new Coordinator(context);
            coordinator.initialize(true);
        }
        return coordinator;
    }

    /**
     * Initialize the QG SDK for hybrid situations
     *
     * @param context  may be Activity or Service context
     * @param sdkType  sdk type (react_native, cordova, etc.)
     * @param sdkVer   sdk version
     * @param appID    the app id
     * @param senderID the sender id, or null to use the default one
     */
    public static void initializeSdkForHybrid(Context context, String sdkType, String sdkVer, String appID, String senderID) {
        // A null sender id is replaced by a fixed non-empty value, so the emptiness check in
        // initialize() passes.
        if (senderID == null) {
            senderID = "YOUR_SENDER_ID";
        }
        getPreferenceRepository(context).setSdkType(sdkType);
        getPreferenceRepository(context).setSdkVersion(sdkVer);
        baseInitializeSdk(context, appID, senderID);
    }

    public static void initializeInApp(Application application) {
        // if already initialized, ignore it
        if (coordinator != null && coordinator.inAppManager != null) {
            return;
        }
        // Starts in FOREGROUND, so no foreground transition is reported for the current launch.
        ApplicationStateDetector.initialize(application, ApplicationStateDetector.State.FOREGROUND);
        // Does nothing beyond a warning while no coordinator exists.
        initializeInAppManager(application);
    }

    /**
     * initialize the QG SDK.
     *
     * @param application may be Application context
     * @param appID       Get this ID from your SyleZa Dashboard.
     * @param senderID    Get this ID from your SyleZa Dashboard.
     */
    public static void initializeSdk(Application application, String appID, String senderID) {
        initializeSdk(application, appID, senderID, "android", Utility.getNativeSdkVersion());
    }

    /**
     * initialize the QG SDK.
     *
     * @param application may be Application context
     * @param appID       Get this ID from your SyleZa Dashboard.
     * @param senderID    Get this ID from your SyleZa Dashboard.
     * @param sdkType     sdk type (react_native, cordova, etc.)
     * @param sdkVersion  sdk version
     */
    public static void initializeSdk(
            Application application,
            String appID,
            String senderID,
            String sdkType,
            String sdkVersion
    ) {
        if (senderID == null) {
            senderID = "YOUR_SENDER_ID";
        }
        // Starting as BACKGROUND means the first foreground transition reaches the listener and
        // starts a session. initializeInApp starts as FOREGROUND instead.
        ApplicationStateDetector.initialize(application, ApplicationStateDetector.State.BACKGROUND);
        initializeInAppManager(application);

        getPreferenceRepository(application).setSdkType(sdkType);
        getPreferenceRepository(application).setSdkVersion(sdkVersion);
        baseInitializeSdk(application.getApplicationContext(), appID, senderID);
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * Set the current activity used to display in-app campaigns.
     *
     * @param currActivity current Activity
     */
    public static void setInAppCurrActivity(Activity currActivity) {
        initializeInAppManager(currActivity.getApplication());
        if (coordinator != null && coordinator.inAppManager != null) {
            coordinator.inAppManager.setCurrentActivity(currActivity);
        }
    }

    /**
     * Get the inboxes filtered by status
     *
     * @param getUnread  UNREAD status
     * @param getRead    READ status
     * @param getDeleted DELETED status
     * @return a array of unread, read, deleted {@link AiqInbox}
     */
    public static AiqInbox[] getInboxes(boolean getUnread, boolean getRead, boolean getDeleted) {
        List<AiqInbox> inboxes = new ArrayList<>();
        // A status matches when its flag is requested. With all three flags false, the result is
        // an empty array.
        for (AiqInbox value : AiqInbox.inboxes.values()) {
            if ((getUnread && value.status == AiqInbox.Status.UNREAD) ||
                    (getRead && value.status == AiqInbox.Status.READ) ||
                    (getDeleted && value.status == AiqInbox.Status.DELETED)) {
                inboxes.add(value);
            }
        }
        AiqInbox[] inboxesArr = new AiqInbox[inboxes.size()];
        inboxes.toArray(inboxesArr);
        return inboxesArr;
    }

    /**
     * update the inbox limit
     *
     * @param limit inbox limit
     */
    public static void updateInboxRecordLimit(int limit) {
        AiqInbox.updateRecordLimit(limit);
    }

    /**
     * Determine whether the QG SDK is the debug build
     *
     * @return debug build or not
     */
    public static boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    /**
     * Only creates the manager once a coordinator exists. Every later call is a no-op once the
     * manager is set.
     */
    private static void initializeInAppManager(Application application) {
        if (coordinator == null) {
            MinevelLogger.w("initialize InAppManager but coordinator not initialized");
        } else if (coordinator.inAppManager == null) {
            coordinator.inAppManager = new InAppManager(application);
        }
    }

    /**
     * Synchronized lazy creation. The context passed on the first call is the one the shared
     * repository keeps.
     */
    private synchronized static PreferenceRepository getPreferenceRepository(Context context) {
        if (preferenceRepository == null) {
            preferenceRepository = new PreferenceRepository(context);
        }

        return preferenceRepository;
    }

    private static void baseInitializeSdk(
            Context context,
            String appID,
            String senderID
    ) {
        // The ids are kept both in static fields and in preferences. initialize() reads them back
        // from preferences, and renewMinevelId rewrites them from the statics.
        Coordinator.appId = appID;
        Coordinator.senderId = senderID;
        Utility.setPreference("appId", appID, context);
        Utility.setPreference("senderId", senderID, context);
        // Push storage is reset to disabled on every initialization, so
        // enablePushNotificationStorage must be called after initializeSdk.
        Utility.setPreference("pushNotificationStorageEnabled", false, context);
        SessionTracker.INSTANCE.prepare(context);

        if (coordinator == null) {
            MinevelLogger.d("Inside initializeSdk : qg object is null creating new object");
            coordinator = new Coordinator(context);
        } else {
            MinevelLogger.d("Inside initializeSdk : qg object is not null");
            // On re-init the listener is removed so initializeAndFetchServices registers it again.
            // If the app is in foreground, that starts a new session.
            ApplicationStateDetector.getInstance().removeListener(coordinator.applicationStateListener);
        }

        coordinator.loggedEventDbAdapter.deleteOutdated();

        // -1 marks "never set". First init stores defaults of 3600 s (1 hour) for opened and 86400
        // s (24 hours) for clicked attribution, and values set earlier are kept.
        if (Utility.getPreferenceLong(context, "attributionWindow", -1) == -1) {
            coordinator.setAttributionWindow(Constants.DEFAULT_ATTRIBUTION_WINDOW);
        }
        if (Utility.getPreferenceLong(context, "clickAttributionWindow", -1
        ) == -1) {
            coordinator.setClickAttributionWindow(Constants.DEFAULT_CLICK_ATTRIBUTION_WINDOW);
        }

        coordinator.initialize(false);
    }

    /**
     * Initialize the tracker.
     *
     * @param context The application context you are tracking
     */
    public Coordinator(Context context) {
        // Held weakly, so almost every method first checks for a cleared context and then returns
        // without effect.
        contextReference = new WeakReference<>(context);
        restClient = MinevelSdk.get().getRestClient();
        deepLinkTracker = new DeepLinkTracker();

        loggedEventDbAdapter = LoggedEventDbAdapter.getInstance(context);
        loggedEventDbAdapter.open();

        eventStringDbAdapter = EventStringDbAdapter.getInstance(context);
        eventStringDbAdapter.open();
        dataCollector = new DataCollector(
                context,
                restClient,
                5L,
                eventStringDbAdapter
        );

        // Notification channels exist only on API 26 and above, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // for Android 8.0 and above here
            DownloadUtility.clearSoundCache(context);
            AiqNotificationManager.getInstance(context).createNotificationChannels();
        }
        // Replaces the process-wide default uncaught exception handler each time a Coordinator is
        // constructed.
        Thread.setDefaultUncaughtExceptionHandler(new AiqUncaughtExceptionHandler(contextReference.get()));
    }

    /**
     * Prevent activities of the given class from displaying an in-app campaign
     */
    public <T extends Activity> void pauseInAppCampaigns(Class<T> activityClass) {
        if (inAppManager == null) {
            MinevelLogger.e("Failed to pause campaigns since inAppManager is null.");
            return;
        }

        inAppManager.pauseInAppCampaigns(activityClass);
    }

    /**
     * Runs at every background-to-foreground transition and once at init when already foreground.
     * The "first_app_launched" event fires only while firstLaunchTime is still 0, so once per
     * install or preference reset. "app_launched" fires every time.
     */
    private void startSession() {
        MinevelLogger.d("start session");

        Context context = contextReference.get();
        if (context == null) return;

        dataCollector.collectAaid(false);
        if (Utility.getPreferenceLong(context, "firstLaunchTime", 0) == 0) {
            Utility.setPreference("firstLaunchTime", System.currentTimeMillis(), context);
            logEvent("first_app_launched");
        }
        logEvent("app_launched");
        deepLinkTracker.handleAppLaunched(context);
        Utility.logFcmId(context);
        logProfile("sdkVersion", Utility.getNativeSdkVersion());

        // In-app priority after the fetch: the immediate campaign first, then
        // "first_app_launched", then "app_launched". Only one is shown, because each later step
        // runs only if the previous one displayed nothing.
        fetchAndUpdateUserData(true, getCurrentGeofenceCapability(context), () -> {
            boolean displayed = false;

            try {
                JSONObject params = new JSONObject().put("display", "immediately");
                displayed = inAppManager.matchAndDisplay("aiq_immediate_campaign", params);
            } catch (JSONException e) {
                MinevelLogger.e(e, "Error in displaying immediate campaign");
            }

            // If not immediate done/no immediate, go for first launch
            if (!displayed) {
                boolean matched = getPreferenceRepository(context).getFirstAppLaunchMatched();

                if (!matched) {
                    displayed = inAppManager.matchAndDisplay("first_app_launched", null);

                    // Marked even when nothing was displayed, so the first-launch match is
                    // attempted once, never retried on later sessions.
                    getPreferenceRepository(context).markFirstAppLaunchMatched();
                }

                // If no first open, go for normal app launch
                if (!displayed) {
                    inAppManager.matchAndDisplay("app_launched", null);
                }
            }
        });
    }

    /**
     * Order on success: campaigns, then geofences, then push data, then the completion handler. On
     * failure only an error is logged and the handler is never called.
     */
    public void fetchAndUpdateUserData(
            Boolean fetchInApp,
            Boolean fetchGeofence,
            @Nullable SimpleCompletionHandler completionHandler
    ) {
        Context context = contextReference.get();
        if (context == null) return;
        // Assumes the application context is an Application instance.
        Application application = (Application) context.getApplicationContext();
        initializeInAppManager(application);
        UserDataRemoteService service = new UserDataRemoteService(application, restClient);
        service.fetchUserData(
                fetchInApp,
                fetchGeofence,
                userDataJson -> {
                    // inAppManager was ensured above, as long as a coordinator exists.
                    inAppManager.onReceiveCampaigns(userDataJson);
                    GeofenceServiceManager.get().updateGeofences(userDataJson);
                    handlePushNotifications(userDataJson);
                    if (completionHandler != null) {
                        completionHandler.onComplete();
                    }
                    return null;
                },
                throwable -> {
                    MinevelLogger.e("User server fetching error %s, using cache data", throwable);
                    return null;
                }
        );
    }

    public String getMinevelId() {
        Long minevelId = getMinevelIdAsLong();

        // Returns an empty string, not null, when no id is available.
        if (minevelId == null) return "";
        return minevelId.toString();
    }

    /**
     * The order matters. Queued events are flushed under the old id before anything is cleared.
     * Remote config, launch time and the install-referrer flag are read before clear() so they
     * survive the reset.
     */
    public synchronized void renewMinevelId() {
        Context context = contextReference.get();
        if (context == null) {
            MinevelLogger.d("renew Minevel Id but no context");
            return;
        }
        MinevelLogger.d("start renewing Minevel Id");

        flush();

        Map<String, Object> backupItems = MinevelSdk.get().getRemoteConfigManager()
                .backupRemoteConfig(context);
        long appLaunchTime = getPreferenceRepository(context).getAppLaunchedTime();
        boolean installReferrerUpdated = getPreferenceRepository(context).getInstallReferrerUpdated();

        getPreferenceRepository(context).clear();
        if (inAppManager != null) {
            inAppManager.clearCampaigns();
        }
        NotificationJobIntentService.clearNotificationList();
        // Inboxes are cleared and then reloaded, so the in-memory set reflects storage after the
        // reset.
        AiqInbox.clearAiqInbox();
        AiqInbox.loadInboxes(context);
        loggedEventDbAdapter.deleteAll();
        eventStringDbAdapter.deleteAll();
        dataCollector.clearCaches();

        // The new id is generated only after all stores are wiped, so no cached event or profile
        // data carries over to it.
        long minevelId = Utility.getNewMinevelId(context);
        // appId and senderId are rewritten from the static fields after the reset, so a later
        // initialize() still finds both non-empty.
        Utility.setPreference("appId", appId, context);
        Utility.setPreference("senderId", senderId, context);
        getPreferenceRepository(context).setAppLaunchedTime(appLaunchTime);
        getPreferenceRepository(context).setInstallReferrerUpdated(installReferrerUpdated);

        MinevelSdk.get().getRemoteConfigManager().restoreRemoteConfig(context, backupItems);

        MinevelLogger.i(
                "finish renewing Minevel Id: appId=%s, minevelId=%s, senderId=%s",
                appId, minevelId, senderId
        );

        Utility.logFcmId(context);
        logProfile("sdkVersion", Utility.getNativeSdkVersion());
        Utility.sendDeviceDetails(context);
        // Stamping the fetch time makes an implicit initialize() within the next 12 hours skip
        // re-sending device details.
        Utility.setPreference("lastGetUserDetailsTime", Utility.getCurrentTimeInSeconds(), context);

        fetchAndUpdateUserData(true,
                getCurrentGeofenceCapability(context), null);
    }

    /**
     * Handle Remote Config & Double Confirm
     *
     * @param implicit whether the initialization is triggered implicitly
     */
    public void initialize(boolean implicit) {
        Context context = contextReference.get();
        if (context == null) {
            MinevelLogger.d("initialize but no context: %b", implicit);
            return;
        }

        String appId = Utility.getSharedPreferences(context).getString("appId", "");
        String senderId = Utility.getSharedPreferences(context).getString("senderId", "");
        // An empty value means initializeSdk never stored the ids, so nothing else is started.
        if (senderId.isEmpty() || appId.isEmpty()) {
            MinevelLogger.d("Please call initializeSdk function in onCreate() method");
            return;
        }
        Coordinator.appId = appId;
        Coordinator.senderId = senderId;

        // fetch user details from server for every 12 hours
        if (implicit) {
            long lastSentTime = Utility.getSharedPreferences(context).getLong("lastGetUserDetailsTime", 0);
            if (Utility.getCurrentTimeInSeconds() - lastSentTime < 12 * 3600) {
                MinevelLogger.i(
                        "initialize (implicit, not fetch): appId=%s, minevelId=%s, senderId=%s",
                        Coordinator.appId, getMinevelId(), Coordinator.senderId
                );
                return;
            }
        }

        MinevelLogger.i(
                "initialize: implicit=%b, appId=%s, minevelId=%s, senderId=%s",
                implicit, Coordinator.appId, getMinevelId(), Coordinator.senderId
        );

        dataCollector.collectAaid(false);
        Utility.sendDeviceDetails(context);
        Utility.setPreference("lastGetUserDetailsTime", Utility.getCurrentTimeInSeconds(), context);
        boolean appendAaid = getPreferenceRepository(context).getDataCollector().getAppendAdvertisingId();
        // Only an explicit init made once Minevel's state has moved past Created asks for a
        // reliable fetch.
        boolean reliable = !implicit && Minevel.getInitializationState().getValue() != Minevel.InitializationState.Created;
        MinevelSdk.get().getRemoteConfigManager().fetchRemoteConfig(
                context,
                appId,
                reliable,
                remoteConfig -> {
                    if (BuildConfig.DEBUG) {
                        MinevelLogger.d("remote config fetched: %s", remoteConfig);
                    } else {
                        MinevelLogger.d("remote config fetched");
                    }

                    deepLinkTracker.resetAttributionCache();
                    dataCollector.setupBatchInterval();
                    dataCollector.collectAaid(
                            remoteConfig.getDataCollector() != null
                                    && appendAaid != remoteConfig.getDataCollector().getAppendAdvertisingId()
                    );
                    if (remoteConfig.getDataCollector() != null && remoteConfig.getDataCollector().getTrackInstallReferrer()) {
                        dataCollector.collectInstallReferrer();
                    }
                    // Services start only after the config request settles, either here or in the
                    // failure branch below, so they read the fetched endpoint when one arrived.
                    initializeAndFetchServices(appId, getMinevelIdAsLong());
                    Context referencedContext = contextReference.get();
                    if (referencedContext != null) {
                        PushAmplification.enable(referencedContext, remoteConfig);
                    }
                    return null;
                },
                throwable -> {
                    initializeAndFetchServices(appId, getMinevelIdAsLong());
                    return null;
                }
        );
    }

    private Boolean getCurrentGeofenceCapability(Context context) {
        LocationManagerImpl locationManager = new LocationManagerImpl(context);
        return new GeofenceCapability(context, locationManager).getCapability();
    }

    private void initializeAndFetchServices(String aiqId, Long minevelId) {
        Context context = contextReference.get();
        if (context == null) return;

        String recommendationUrl = getPreferenceRepository(context).getRecommendationEndpoint();
        // The service is only replaced when the endpoint is valid. Otherwise any earlier service
        // stays in place, and it stays null if none was created.
        if (Utility.isValidString(recommendationUrl)) {
            recommendationService = new RecommendationRemoteService(recommendationUrl, aiqId, minevelId, restClient);
        } else {
            MinevelLogger.w("recommendation url is invalid");
        }

        // Initialize syleza sdk for aiqinbox
        try {
            // An initialization failure here is only logged, so inbox loading and session start
            // still run.
            AIQP.initialize(context.getApplicationContext());
        } catch (Exception e) {
            MinevelLogger.e(e, "Exception in initializing sdk");
        }

        AiqInbox.loadInboxes(context);

        ApplicationStateDetector detector = ApplicationStateDetector.getInstance();
        // The guard keeps repeated inits from registering the listener twice. A session is started
        // directly when already in foreground, since no state-change callback will follow.
        if (!detector.hasListener(applicationStateListener)) {
            detector.addListener(applicationStateListener);
            if (detector.getState() == ApplicationStateDetector.State.FOREGROUND) {
                MinevelLogger.d("initialize and start session");
                startSession();
            }
        }
    }

    /**
     * Enable push notification be cached.
     */
    public void enablePushNotificationStorage() {
        Context context = contextReference.get();
        if (context == null) return;

        Utility.setPreference("pushNotificationStorageEnabled", true, context);
    }

    /**
     * Set the maximum number of push notifications that can be stored.
     *
     * @param maxNumStoredNotifications Maximum number of push notifications to be stored
     */
    public void setMaxNumStoredNotifications(long maxNumStoredNotifications) {
        Context context = contextReference.get();
        if (context == null) return;

        Utility.setPreference("maxNumStoredNotifications", maxNumStoredNotifications, context);
    }

    /**
     * Retrieve push notifications (FCM) for a user.
     *
     * @return JSONArray of past notifications
     */
    public JSONArray getStoredNotifications() {
        Context context = contextReference.get();
        if (context == null) return null;

        return NotificationStorage.getStoredNotifications(context);
    }

    /**
     * Get the stored notification string.
     *
     * @return a stored push notification string
     */
    public String getStoredNotificationString() {
        Context context = contextReference.get();
        if (context == null) return "";

        return NotificationStorage.getStoredNotificationString(context);
    }

    /**
     * Delete all the stored cached messages.
     */
    public void deleteStoredNotifications() {
        Context context = contextReference.get();
        if (context == null) return;

        NotificationStorage.deleteStoredNotifications(context);
    }

    /**
     * Delete a particular notification at a given index
     */
    public void deleteNotificationAtIndex(int index) {
        Context context = contextReference.get();
        if (context == null) return;

        NotificationStorage.deleteNotificationAtIndex(context, index);
    }

    /**
     * Called when the app stops; only logs the call.
     */
    public void onStop() {
        Context context = contextReference.get();
        if (context == null) return;
        MinevelLogger.d("onstop");
    }

    /**
     * Set the current user's user id.
     *
     * @param userId the current user's user id.
     */
    public void setUserId(String userId) {
        set("user_id", userId);
    }

    /**
     * Set the current user's name.
     *
     * @param name the current user's name.
     */
    public void setName(String name) {
        set("name", name);
    }

    /**
     * Set the current user's first name.
     *
     * @param firstName the current user's first name.
     */
    public void setFirstName(String firstName) {
        set("first_name", firstName);
    }

    /**
     * Set the current user's last name.
     *
     * @param lastName the current user's last name.
     */
    public void setLastName(String lastName) {
        set("last_name", lastName);
    }

    /**
     * Set the current user's city name.
     *
     * @param city the current user's city name.
     */
    public void setCity(String city) {
        set("city", city);
    }

    /**
     * Set the current user's email address.
     *
     * @param email the current user's email address.
     */
    public void setEmail(String email) {
        set("email", email);
    }

    /**
     * Set the current user's birth day number.
     *
     * @param dayOfBirth the current user's birth day number.
     */
    public void setDayOfBirth(int dayOfBirth) {
        set("day_of_birth", dayOfBirth);
    }

    /**
     * Set the current user's birth month number.
     *
     * @param monthOfBirth the current user's birth month number.
     */
    public void setMonthOfBirth(int monthOfBirth) {
        set("month_of_birth", monthOfBirth);
    }

    /**
     * Set the current user's birth year number.
     *
     * @param yearOfBirth the current user's birth year number.
     */
    public void setYearOfBirth(int yearOfBirth) {
        set("year_of_birth", yearOfBirth);
    }

    /**
     * Set the current user's phone number.
     *
     * @param phoneNo the current user's phone number.
     */
    public void setPhoneNumber(String phoneNo) {
        set("phoneNo", phoneNo);
    }

    /**
     * Set the utm source for the user's attribution data.
     *
     * @param utmSource the utm source
     */
    public void setUtmSource(String utmSource) {
        set("utmSource", utmSource);
    }

    /**
     * Set the utm medium for the user's attribution data.
     *
     * @param utmMedium the utm medium
     */
    public void setUtmMedium(String utmMedium) {
        set("utmMedium", utmMedium);
    }

    /**
     * Set the utm term for the user's attribution data.
     *
     * @param utmTerm the utm term
     */
    public void setUtmTerm(String utmTerm) {
        set("utmTerm", utmTerm);
    }

    /**
     * Set the utm content for the user's attribution data.
     *
     * @param utmContent the utm content
     */
    public void setUtmContent(String utmContent) {
        set("utmContent", utmContent);
    }

    /**
     * Set the utm campaign for the user's attribution data.
     *
     * @param utmCampaign the utm campaign
     */
    public void setUtmCampaign(String utmCampaign) {
        set("utmCampaign", utmCampaign);
    }

    /**
     * call this method when url is clicked/open. this method looks for
     * parameters in the url and send the information to SyleZa server.
     *
     * @param url the uri of the url
     */
    public void handleUriOpened(Uri url) {
        // Profile sync failures are caught so deep-link tracking below still runs.
        try {
            if (syncLineUserAndChannelIdToProfile(url)) {
                handleLineUrlClickEvent(url);
            }
            syncLineLiffParametersToProfile(url);
        } catch (Throwable e) {
            MinevelLogger.d(e, "handle url cookie sync failed: %s", url);
        }
        deepLinkTracker.handleDeepLink(contextReference.get(), url);
    }

    /**
     * Handles the data uri of the activity's intent once, if auto-tracking
     * of opened uris is enabled.
     */
    public void processActivityIntent(@NonNull Activity activity) {
        // When auto-tracking is off, opened uris are only handled through explicit handleUriOpened
        // calls.
        DataTrackingConfig config = getDataTrackingConfig();
        if (!config.getAutoTrackUriOpened()) {
            return;
        }

        Intent intent = activity.getIntent();
        if (intent == null) {
            MinevelLogger.d("process activity intent but no intent: %s", activity);
            return;
        }

        Uri url = intent.getData();
        if (url == null) {
            return;
        }

        if (intent.getBooleanExtra("aiq_intent_handled", false)) {
            return;
        }
        // Marking the intent means a later call with the same Intent, for example from a recreated
        // activity, does not log the uri again.
        intent.putExtra("aiq_intent_handled", true);
        handleUriOpened(url);
    }

    /**
     * Set attribution window for push notification opened.
     *
     * @param secondsAttributionWindow attribution window in seconds
     */
    public void setAttributionWindow(long secondsAttributionWindow) {
        Context context = contextReference.get();
        if (context == null) return;

        // Zero or negative falls back to 3600 s (1 hour).
        if (secondsAttributionWindow <= 0) {
            MinevelLogger.w("Invalid attribution window. Use default value instead");
            secondsAttributionWindow = Constants.DEFAULT_ATTRIBUTION_WINDOW;
        }
        Utility.setPreference("attributionWindow", secondsAttributionWindow, context);
    }

    /**
     * Set attribution window for push notification clicked.
     *
     * @param secondsAttributionWindow attribution window in seconds
     */
    public void setClickAttributionWindow(long secondsAttributionWindow) {
        Context context = contextReference.get();
        if (context == null) return;

        // Zero or negative falls back to 86400 s (24 hours).
        if (secondsAttributionWindow <= 0) {
            MinevelLogger.w("Invalid attribution window. Use default value instead");
            secondsAttributionWindow = Constants.DEFAULT_CLICK_ATTRIBUTION_WINDOW;
        }
        Utility.setPreference("clickAttributionWindow", secondsAttributionWindow, context);
    }

    /**
     * Get the id of last push notification received
     */
    private Long getNotificationId() {
        return getNotificationId(
                "lastNotification",
                "attributionWindow",
                Constants.DEFAULT_ATTRIBUTION_WINDOW
        );
    }

    /**
     * Get the id of last push notification clicked
     */
    private Long getClickedNotificationId() {
        return getNotificationId(
                "lastClickNotification",
                "clickAttributionWindow",
                Constants.DEFAULT_CLICK_ATTRIBUTION_WINDOW
        );
    }

    /**
     * Set a custom user's parameter, e.g. company, attribute, etc
     *
     * @param parameterKey   the custom user's parameter key
     * @param parameterValue the custom user's parameter value
     */
    public <E> void setCustomUserParameter(String parameterKey, E parameterValue) {
        set(parameterKey, parameterValue);
    }

    /**
     * Shared by the received and clicked lookups. Returns 0L when the context is gone, but null
     * when nothing is stored, the JSON is malformed, or the stored time is outside the window.
     * Callers treat only null as "no notification", so the 0L case is still attached as an id.
     */
    private Long getNotificationId(
            String notifKeyConstant,
            String attributionWindowConstant,
            long attributionWindowDurationDefault
    ) {
        Context context = contextReference.get();
        if (context == null) return 0L;

        String preferences = Utility.getSharedPreferences(context).getString(notifKeyConstant, "");
        if (preferences.isEmpty()) {
            return null;
        }
        try {
            long attributionWindowDuration = Utility.getSharedPreferences(context).getLong(
                    attributionWindowConstant, attributionWindowDurationDefault
            );
            JSONObject params = new JSONObject(preferences);
            long notifTime = params.optLong("time", 0);
            // Both sides are in seconds. For example, with time 1000 and a 3600 s window, the id
            // is returned up to now = 4599 and null from 4600. A missing "time" reads as 0, which
            // is almost always outside the window.
            if (Utility.getCurrentTimeInSeconds() - notifTime < attributionWindowDuration) {
                // optLong returns 0 when "id" is missing, so a stored entry without an id still
                // attributes as id 0.
                return params.optLong("id");
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "JSONException in getting the notification id from preferences");
        }
        return null;
    }

    /**
     * Check whether the event name is valid: not null, without "." and
     * with a maximum of 64 characters.
     *
     * @param eventName the name of the event
     */
    private boolean isValidEventName(String eventName) {
        // Rules: non-null, no ".", at most 64 characters. Null is rejected without a log line.
        if (eventName == null) {
            return false;
        } else if (eventName.contains(".")) {
            MinevelLogger.e("eventName should not contain \".\" ");
            return false;
        } else if (eventName.length() > 64) {
            MinevelLogger.e("eventName should be maximum of 64 characters");
            return false;
        }

        return true;
    }

    /**
     * Send an exception to QG server.
     *
     * @param eventInfo additional event info for event
     */
    public void logException(JSONObject eventInfo) {
        logEvent("qg_exception", eventInfo, null, null);
    }

    /**
     * Log a particular event to QG server.
     *
     * @param eventName the name of the event to associate with the QG event
     */
    public void logEvent(@NonNull String eventName) {
        logEvent(eventName, null, null, null);
    }

    /**
     * Log a particular event with associated value to be summed to QG server.
     *
     * @param eventName  the name of the event to associate with the QG event
     * @param valueToSum the value associated with the QG event
     */
    public void logEvent(@NonNull String eventName, double valueToSum) {
        logEvent(eventName, null, valueToSum, null);
    }

    /**
     * Log a particular event with associated event info to QG server.
     *
     * @param eventName the name of the event to associate with the QG event
     * @param eventInfo additional event info for event
     */
    public void logEvent(@NonNull String eventName, JSONObject eventInfo) {
        logEvent(eventName, eventInfo, null, null);
    }

    /**
     * Log a particular event with associated event info to QG server.
     *
     * @param eventName the name of the event to associate with the QG event
     * @param eventInfo additional event info for event
     */
    public void logEvent(
            @NonNull String eventName,
            JSONObject eventInfo,
            boolean enableAttribution
    ) {
        logEvent(eventName, eventInfo, null, null, enableAttribution);
    }

    /**
     * Log a particular event with associated event info and value to be summed
     * to QG server.
     *
     * @param eventName     the name of the event to associate with the QG event
     * @param valueToSum    the value associated with the QG event
     * @param currencyToSum the 3-letter currency code to associate with valueToSum
     */
    public void logEvent(
            @NonNull String eventName,
            double valueToSum,
            String currencyToSum
    ) {
        logEvent(eventName, null, valueToSum, currencyToSum);
    }

    /**
     * Log a particular event with associated event info and value to be summed
     * to QG server.
     *
     * @param eventName  the name of the event to associate with the QG event
     * @param eventInfo  additional event info for event
     * @param valueToSum the value associated with the QG event
     */
    public void logEvent(@NonNull String eventName, JSONObject eventInfo, Double valueToSum) {
        logEvent(eventName, eventInfo, valueToSum, null);
    }

    /**
     * Log a particular event with associated event info and value to be summed
     * to QG server.
     *
     * @param eventName     the name of the event to associate with the QG event
     * @param eventInfo     additional event info for event
     * @param valueToSum    the value associated with the QG event
     * @param currencyToSum the 3-letter currency code to associate with valueToSum
     */
    public void logEvent(
            @NonNull String eventName,
            JSONObject eventInfo,
            Double valueToSum,
            String currencyToSum
    ) {
        logEventImpl(eventName, eventInfo, valueToSum, currencyToSum, true);
    }

    /**
     * Log a particular event with associated event info and value to be summed
     * to QG server.
     *
     * @param eventName     the name of the event to associate with the QG event
     * @param eventInfo     additional event info for event
     * @param valueToSum    the value associated with the QG event
     * @param currencyToSum the 3-letter currency code to associate with valueToSum
     */
    public void logEvent(
            @NonNull String eventName,
            JSONObject eventInfo,
            Double valueToSum,
            String currencyToSum,
            boolean enableAttribution
    ) {
        logEventImpl(eventName, eventInfo, valueToSum, currencyToSum, enableAttribution);
    }

    /**
     * Log a particular event with associated event info and value to be summed
     * to QG server.
     *
     * @param eventName     the name of the event to associate with the QG event
     * @param eventInfo     additional event info for event
     * @param valueToSum    the value associated with the QG event
     * @param currencyToSum the 3-letter currency code to associate with valueToSum
     */
    @Deprecated
    public void logEvent(
            @NonNull String eventName,
            @NonNull JSONObject eventInfo,
            Double valueToSum,
            String currencyToSum,
            String convertedEventName,
            boolean enableAttribution
    ) {
        // This path logs nothing at all unless isValidEventInfo accepts the info. That needs at
        // least one array, every array a list of flat objects, and no nested object at top level.
        // A purely scalar eventInfo is therefore dropped here.
        if (isValidEventInfo(eventInfo)) {
            Pair<JSONObject, Set<JSONArray>> pair = stripMultiEvents(eventInfo);
            // The main event carries each array as its string form, so the server still sees the
            // full payload once.
            logEvent(eventName, pair.first, valueToSum, currencyToSum);
            // Each array element becomes its own event. By default the name is prefixed, so
            // "purchase" becomes "qg_cvt_purchase". A non-empty convertedEventName replaces the
            // whole name.
            String convertedEvent = DEFAULT_CONVERTED_EVENT_PREFIX + eventName;
            if (convertedEventName != null && !convertedEventName.isEmpty()) {
                convertedEvent = convertedEventName;
            }
            logMultiEvents(convertedEvent, pair.second, enableAttribution);
        }
    }

    @Deprecated
    private void logMultiEvents(
            @NonNull String eventName,
            Set<JSONArray> multiEventSet,
            boolean enableAttribution
    ) {
        try {
            for (JSONArray multiEvents : multiEventSet) {
                for (int i = 0; i < multiEvents.length(); i++) {
                    logEventImpl(eventName, multiEvents.getJSONObject(i), null, null, enableAttribution);
                }
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "", e);
        }
    }

    /**
     * Keys are sorted before copying, so multiEventSet (insertion-ordered) and the per-element
     * events follow alphabetical key order rather than the JSON's iteration order.
     */
    Pair<JSONObject, Set<JSONArray>> stripMultiEvents(JSONObject eventInfo) {
        try {
            JSONObject newEventInfo = new JSONObject();
            Set<JSONArray> multiEventSet = new LinkedHashSet<>();
            Object obj;
            Iterator<String> iterator = eventInfo.keys();
            List<String> keys = new ArrayList<>();

            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            Collections.sort(keys);
            for (String key : keys) {
                obj = eventInfo.get(key);

                if (obj instanceof JSONArray && isArrayOfFlatJSONObjects((JSONArray) obj)) {
                    multiEventSet.add((JSONArray) obj);
                    // Matching arrays are replaced by their JSON text in the copy, so the stripped
                    // info holds no arrays. Arrays of anything else are copied unchanged.
                    newEventInfo.put(key, obj.toString());

                } else {
                    newEventInfo.put(key, obj);
                }
            }
            return new Pair<>(newEventInfo, multiEventSet);
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "", e);
        }
        return null;
    }

    /**
     * A rule shared with the deprecated logEvent: a nested JSONObject at top level, or any array
     * that is not all flat objects, rejects the whole info. Having no array at all also returns
     * false.
     */
    public boolean isValidEventInfo(@NonNull JSONObject eventInfo) {
        try {
            Iterator<String> iterator = eventInfo.keys();
            Object obj;
            boolean hasArray = false;

            while (iterator.hasNext()) {
                obj = eventInfo.get(iterator.next());

                if (obj instanceof JSONArray) {
                    hasArray = true;
                    if (!isArrayOfFlatJSONObjects((JSONArray) obj)) {
                        return false;
                    }
                } else if (obj instanceof JSONObject) {
                    return false;
                }
            }
            return hasArray;
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "", e);
        }
        return false;
    }

    /**
     * An empty array counts as valid. A single non-object element, such as a string or number,
     * rejects it.
     */
    public boolean isArrayOfFlatJSONObjects(@NonNull JSONArray jsonArray) {
        try {
            JSONObject json;
            Object object;

            for (int i = 0; i < jsonArray.length(); i++) {
                object = jsonArray.get(i);
                if (object instanceof JSONObject) {
                    json = (JSONObject) object;
                    if (!isFlatJSONObject(json)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;

        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "", e);
        }
        return false;
    }

    /**
     * Flat means no value is itself an object or array. Scalars and JSONObject.NULL are allowed.
     */
    public boolean isFlatJSONObject(@NonNull JSONObject json) {
        try {
            Iterator<String> iterator = json.keys();
            Object obj;

            while (iterator.hasNext()) {
                obj = json.get(iterator.next());
                if (obj instanceof JSONObject || obj instanceof JSONArray) {
                    return false;
                }
            }
            return true;

        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "", e);
        }
        return false;
    }

    private void logEventImpl(
            @NonNull String eventName,
            JSONObject eventInfo,
            Double valueToSum,
            String currencyToSum,
            boolean enableAttribution
    ) {
        Context context = contextReference.get();
        if (context == null) return;
        try {
            if (!isValidEventName(eventName)) {
                return;
            }
            // A clicked notification clears the package-wide drip flag.
            if ("notification_clicked".equalsIgnoreCase(eventName)) {
                Coordinator.showDripPush = false;
            }
            JSONObject eventJson = new JSONObject();
            eventJson.put("eventName", eventName);
            // With a null eventInfo or valueToSum, org.json's put removes the key, so "parameters"
            // or "vts" is simply absent.
            eventJson.put("parameters", eventInfo);

            JSONObject deepLinkPayload = deepLinkTracker.getAttributionPayload(context);
            if (deepLinkPayload != null) {
                // Only keys in DEEP_LINK_ATTRIBUTION_PARAMS are copied. Ads keys are grouped under
                // one "ads" object, and the rest go to the top level of the event, where they can
                // overwrite same-named fields.
                for (String key : Constants.DEEP_LINK_ATTRIBUTION_PARAMS) {
                    Object value = deepLinkPayload.opt(key);
                    if (value == null) continue;
                    if (Constants.DEEP_LINK_ATTRIBUTION_ADS_PARAMS.contains(key)) {
                        JSONObject ads = eventJson.optJSONObject("ads");
                        if (ads == null) {
                            ads = new JSONObject();
                        }
                        ads.put(key, value);
                        eventJson.put("ads", ads);
                    } else {
                        eventJson.put(key, value);
                    }
                }
            }

            eventJson.put("vts", valueToSum);
            // The currency is kept only at exactly 3 characters. For example "USD" is sent, while
            // "US" or "USDT" is dropped and vts is still sent.
            if (currencyToSum != null && currencyToSum.length() == 3) {
                eventJson.put("vtsCurr", currencyToSum);
            }

            if (enableAttribution) {
                Long notificationId = getNotificationId();
                if (notificationId != null) {
                    eventJson.put("notificationId", notificationId);

                    // Marked as a drip push only when the stored "dp" id equals the attributed
                    // notification id. A missing "dp" reads as 0.
                    if (Utility.getPreferenceLong(context, "dp", 0) == notificationId) {
                        eventJson.put("dripPush", true);
                    }
                }

                Long clkNotificationId = getClickedNotificationId();
                if (clkNotificationId != null) {
                    eventJson.put("lastClkdNotId", clkNotificationId);
                }
            }
            logEvent(eventJson);

            // store the event name and payload in the DB
            LoggedEvent loggedEvent = new LoggedEvent(eventName, System.currentTimeMillis(), eventInfo);
            loggedEventDbAdapter.create(loggedEvent);
            loggedEventDbAdapter.deleteOverflowed();

            // Launch events are skipped here because startSession matches them itself, after
            // campaigns are fetched. Matching them here as well would try them before campaigns
            // arrive.
            boolean isAppLaunchEvent =
                    eventName.equalsIgnoreCase("app_launched") ||
                            eventName.equalsIgnoreCase("first_app_launched");
            // ignore app launch event
            if (inAppManager != null && !isAppLaunchEvent) {
                if (isAppInForeground) {
                    inAppManager.matchAndDisplay(eventName, eventInfo);
                } else {
                    // the match and display is running in one second
                    MinevelLogger.d(
                            "match and display (delay): %s, %s",
                            eventName, eventInfo
                    );
                    // In background the match is retried once after 1000 ms on the main thread.
                    // This covers events logged just before the foreground switch. If the app is
                    // still in background then, the event is never matched.
                    MinevelUtil.runOnMainThread(1000, () -> {
                        if (isAppInForeground) {
                            inAppManager.matchAndDisplay(eventName, eventInfo);
                        } else {
                            MinevelLogger.d(
                                    "match and display but in background: %s, %s",
                                    eventName, eventInfo
                            );
                        }
                    });
                }
            }
        } catch (Throwable t) {
            MinevelLogger.d(
                    t,
                    "Error in sending event: %s, %s, %s, %s, %b",
                    eventName, eventInfo, valueToSum, currencyToSum, enableAttribution
            );
        }
    }

    /**
     * Check if particular key and value token pair is valid and then send it to QG server
     *
     * @param key   key token parameter
     * @param value value token parameter
     */
    private <E> void set(String key, E value) {
        if ("gcmId".equals(key)) {
            MinevelLogger.e(
                    "Keys cannot be %s",
                    "gcmId"
            );
            return;
        }
        // Null is sent as JSONObject.NULL so the profile key is cleared explicitly. Values
        // rejected by isValidValue are dropped silently.
        if (value == null) {
            logProfile(key, JSONObject.NULL);
        } else if (Utility.isValidValue(value)) {
            logProfile(key, value);
        }
    }

    public <E> void logProfile(String parameterKey, E parameterValue) {
        dataCollector.setProfile(parameterKey, parameterValue);
    }

    /**
     * Null when the context has been collected.
     */
    private Long getMinevelIdAsLong() {
        if (contextReference.get() == null) return null;
        return Utility.getMinevelId(contextReference.get());
    }

    public void logUserDetails(JSONObject userDetails) {
        dataCollector.setUserDetail(userDetails);
    }

    /**
     * Clear the cached user details
     */
    public void clearCachedUserDetails() {
        dataCollector.clearCachedUserDetails();
    }

    /**
     * Send event to QG server for recording. Method defers tracked event for
     * later transfer.
     *
     * @param eventToLog previously structured {@link JSONObject} for event logging
     */
    public void logEvent(JSONObject eventToLog) {
        dataCollector.addEvent(eventToLog);
    }

    /**
     * Perform immediate upload of all events held by the SDK to QG server.
     */
    public void flush() {
        MinevelLogger.d("flush");
        dataCollector.sendToServer();
    }

    /**
     * Disable location tracking.
     */
    public void disableLocationTracking() {
        // Read-modify-write of the whole config, so every other flag keeps its current value.
        DataTrackingConfig config = getDataTrackingConfig();
        config.setCollectLocation(false);
        setDataTrackingConfig(config);
    }

    public RecommendationScenario getRecommendationScenario(String scenarioName) {
        // Receives the service as it is at call time, which may still be null.
        return new RecommendationScenarioImpl(scenarioName, recommendationService);
    }

    public void getRecommendationWithScenarioId(
            String scenarioId,
            String productId,
            JSONObject customParameters,
            AsyncResult<JSONObject> handler
    ) {
        // Null until services are initialized with a valid endpoint. In that case the handler is
        // never called.
        if (recommendationService == null) {
            MinevelLogger.w(
                    "getRecommendationWithScenarioId() called while Minevel " +
                            "SDK is initializing or recommendation url is invalid"
            );
            return;
        }
        recommendationService.getRecommendationWithScenarioId(
                scenarioId,
                productId,
                customParameters,
                new AsyncResult<JSONObject>(handler) {
                    @Override
                    public void onSuccess(@Nullable JSONObject images) {
                        // The impression is logged before the caller's handler runs.
                        if (images != null)
                            logRecommendationImpression(images);
                        super.onSuccess(images);
                    }
                }
        );
    }

    /**
     * An impression is logged when "items" has at least one entry, or for the "no_rec" experiment
     * even when empty. A missing "items" array logs nothing. Notification attribution is turned
     * off for it.
     */
    void logRecommendationImpression(JSONObject recommendationJson) {
        if (recommendationJson == null) {
            return;
        }
        try {
            JSONObject parameters = new JSONObject();

            parameters.put(
                    "scenario_id",
                    recommendationJson.optString("scenarioId")
            ).put(
                    "model_id",
                    recommendationJson.optString("modelId")
            ).put(
                    "recommendation_id",
                    recommendationJson.optString("recId")
            );

            JSONArray images = recommendationJson.optJSONArray("items");
            String experiment = recommendationJson.optString("expType");

            // to track experiment:no_rec which is without any recommended images.
            if (images != null) {
                if (images.length() >= 1 || "no_rec".equals(experiment)) {
                    logEvent("recommendation_impression", parameters, false);
                }
            }
        } catch (JSONException e) {
            MinevelLogger.e(e, "Error getting recommendation parameters");
        }
    }

    public void logRecommendationClicked(
            String scenarioId,
            String recommendationModelId,
            String productId,
            String recommendationId
    ) {
        // All four values must pass isValidString, or nothing is logged.
        if (Utility.isValidString(scenarioId) &&
                Utility.isValidString(recommendationModelId) &&
                Utility.isValidString(productId) &&
                Utility.isValidString(recommendationId)) {
            try {
                JSONObject parameters = new JSONObject();
                parameters.put("scenario_id", scenarioId)
                        .put("model_id", recommendationModelId)
                        .put("product_id", productId)
                        .put("recommendation_id", recommendationId);
                coordinator.logEvent("recommendation_clicked", parameters, false);
            } catch (JSONException e) {
                MinevelLogger.d(e, "Error Logging Recommendation Clicked");
            }
        } else {
            MinevelLogger.d("Recommendation Clicked: invalid parameters");
        }
    }

    /**
     * Push amplification always sees the payload. The exit push is stored only once: when none is
     * stored yet and the payload has an "exit-push" object, so later payloads never overwrite it.
     */
    private void handlePushNotifications(JSONObject userDataJson) {
        try {
            Context context = contextReference.get();
            if (context == null) {
                MinevelLogger.d("Skip handling remote message due to lost of context.");
                return;
            }
            String oldFirstExitPush = getPreferenceRepository(context).getFirstExitPush();

            PushAmplification.handlePushNotifications(context, userDataJson);

            if (!oldFirstExitPush.isEmpty() || !userDataJson.has("exit-push")) {
                return;
            }

            // store the first exit push message
            JSONObject currentFirstExitPush = userDataJson.optJSONObject("exit-push");
            MinevelLogger.d("First exit push message: %s", currentFirstExitPush);
            if (currentFirstExitPush != null) {
                getPreferenceRepository(context).setFirstExitPush(currentFirstExitPush.toString());
            }
        } catch (Exception e) {
            MinevelLogger.d(e, "Exception in fetch/add first exit push");
        }
    }

    /**
     * Both query values must be present and non-blank after trimming. Only then are they written
     * to the profile and true returned, which gates the click event.
     */
    protected boolean syncLineUserAndChannelIdToProfile(@NonNull Uri url) {
        String lineUid = url.getQueryParameter("_lnuid");
        String lineChannelId = url.getQueryParameter("_lnchid");

        if (lineUid == null || lineChannelId == null) {
            return false;
        }
        lineUid = lineUid.trim();
        lineChannelId = lineChannelId.trim();

        if (!lineUid.isEmpty() && !lineChannelId.isEmpty()) {
            logProfile("line_uid", lineUid);
            logProfile("line_channel_id", lineChannelId);
            return true;
        }

        return false;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so a missing or other value counts
     * as false. Both flags true clears the stored ids with empty strings.
     */
    protected void syncLineLiffParametersToProfile(@NonNull Uri url) {
        String lineNotFollower = url.getQueryParameter("aiq_id_line_not_follower");
        if (lineNotFollower != null) {
            logProfile("line_not_follower", Boolean.parseBoolean(lineNotFollower));
        }

        String qgNotFollower = url.getQueryParameter("qg_not_follower");
        if (qgNotFollower != null) {
            logProfile("qg_not_follower", Boolean.parseBoolean(qgNotFollower));
        }

        if (Boolean.parseBoolean(lineNotFollower) && Boolean.parseBoolean(qgNotFollower)) {
            logProfile("line_uid", "");
            logProfile("line_channel_id", "");
        }
    }

    /**
     * Expects aiqua_attr as "<notificationId>.click", split on literal dots. For example
     * "12345.click" records 12345 as both clicked and viewed and logs notification_clicked. The
     * second part is compared case-insensitively and anything after it is ignored. The id is
     * parsed untrimmed, so " 12345.click" or "abc.click" ends in the NumberFormatException branch
     * and nothing is logged.
     */
    protected void handleLineUrlClickEvent(@NonNull Uri url) {
        try {
            String uriAiquaValue = url.getQueryParameter("aiqua_attr");
            if (uriAiquaValue == null || uriAiquaValue.trim().isEmpty()) {
                return;
            }

            String[] aiquaValueList = uriAiquaValue.split("\\.");
            if (aiquaValueList.length < 2) {
                return;
            }
            if (aiquaValueList[0].trim().isEmpty()) {
                return;
            }
            if (!aiquaValueList[1].equalsIgnoreCase("click")) {
                return;
            }

            long notificationId = Long.parseLong(aiquaValueList[0]);
            if (contextReference.get() != null) {
                Utility.setLastNotificationClicked(contextReference.get(), notificationId);
                Utility.setLastNotificationViewed(contextReference.get(), notificationId);
            }

            JSONObject notificationClickedParameters = new JSONObject()
                    .put("notificationId", notificationId);
            logEvent("notification_clicked", notificationClickedParameters);
        } catch (JSONException e) {
            MinevelLogger.d(e, "error in handle Line URL");
            return;
        } catch (NumberFormatException e) {
            MinevelLogger.d(e, "Notification ID can not be converted to long");
            return;
        }

        // Reached only when the click was recorded. Every early return and both catch blocks above
        // skip qg_line_click entirely.
        try {
            JSONObject qgLineClickParameters = new JSONObject();
            qgLineClickParameters.put("url", url.toString());
            for (String inputParam : Constants.LINE_TRACK_UTM_PARAMS) {
                String value = url.getQueryParameter(inputParam);
                if (value != null && !value.trim().isEmpty()) {
                    qgLineClickParameters.put(inputParam, value);
                }
            }
            logEvent("qg_line_click", qgLineClickParameters);
        } catch (JSONException e) {
            MinevelLogger.d(e, "error in handle Line URL");
        }
    }

    /**
     * set in-app campaigns to be displayed. This function can show/hide all
     * the campaigns.
     *
     * @param isVisible flag to indicate whether to show or hide in-app campaign
     */
    public void setInAppCampaignVisible(boolean isVisible) {
        if (inAppManager == null) {
            MinevelLogger.e("Failed to set in-app campaigns since inAppManager is null.");
            return;
        }

        inAppManager.setCampaignVisible(isVisible);
    }

    /**
     * Remove all in-App campaigns.
     */
    public void removeInAppCampaign() {
        if (inAppManager == null) {
            MinevelLogger.e("Failed to hide in-app campaigns since inAppManager is null.");
            return;
        }

        inAppManager.removeInAppCampaign();
    }

    /**
     * Handle in-app campaign directly
     *
     * @param campaign the in-app campaign payload
     */
    public void handleImmediateCampaign(JSONObject campaign) {
        if (inAppManager == null) {
            MinevelLogger.e("Failed to handle realtime campaign since inAppManager is null.");
            return;
        }

        inAppManager.onReceiveImmediateCampaign(campaign);
    }

    /**
     * Display in-app campaign directly
     *
     * @param activity current activity to inflate campaign view
     * @param campaign in-app campaign payload
     */
    public void displayInAppCampaign(Activity activity, JSONObject campaign) {
        // Runs on the 4-thread pool so the icon download stays off the main thread. Control-group
        // and creative-studio campaigns have no icon to fetch. Display is then posted back to the
        // UI thread.
        demoAppExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final InAppContent inAppContent = InAppContent.from(campaign);

                            // download icon
                            InAppManager.InAppType inAppType = InAppManager.InAppType.fromType(inAppContent.getType());
                            if (inAppType != InAppManager.InAppType.ControlGroup
                                    && inAppType != InAppManager.InAppType.CreativeStudio) {
                                DownloadUtil.downloadFile(activity, inAppContent.getIcon());
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    inAppManager.displayCampaign(
                                            activity,
                                            inAppContent,
                                            true,
                                            null,
                                            null
                                    );
                                }
                            });
                        } catch (Throwable t) {
                            // Failures are logged and also reported as a qg_exception event.
                            MinevelLogger.d(t, "Failed to fetch resources");
                            logException(Utility.getException(
                                    activity,
                                    new Exception("Failed to fetch resources.", t)
                            ));
                        }
                    }
                }
        );
    }

    /**
     * Get the current data tracking configuration, or a default one when
     * no context is available.
     */
    public DataTrackingConfig getDataTrackingConfig() {
        // Builds a new DataTracker on every call. Without a context the default config is returned
        // and nothing is read.
        Context context = contextReference.get();
        if (context != null) {
            DataTracker dataTracker = new DataTracker(contextReference.get(), dataCollector);
            return dataTracker.getConfig();
        }
        return new DataTrackingConfig();
    }

    /**
     * Set the flags to control the SDK data tracking behavior.
     *
     * @param config update the values to the configuration
     */
    public void setDataTrackingConfig(DataTrackingConfig config) {
        Context context = contextReference.get();
        if (context != null) {
            DataTracker dataTracker = new DataTracker(contextReference.get(), dataCollector);
            dataTracker.setConfig(config);
        }
    }

    /**
     * Fetch the inbox messages.
     *
     * @param handler callback to get the status of the API call
     */
    public void fetchInboxMessages(AsyncResult<Void> handler) {
        Context context = contextReference.get();
        if (context == null) return;
        AiqInbox.fetchInboxMessages(context, handler);
    }

    /**
     * Set the listener for notifications.
     *
     * @param listener notification listener
     */
    public void setNotificationListener(NotificationListener listener) {
        // A click that arrived before any listener was set is delivered now, once, and then
        // cleared.
        MinevelLogger.d("set notification listener");
        this.listener = listener;
        if (this.unhandledClickedNotification != null) {
            notifyNotificationClicked(this.unhandledClickedNotification);
            this.unhandledClickedNotification = null;
        }
    }

    /**
     * Notify the listener that a notification has been clicked
     *
     * @param info notification details
     */
    protected void notifyNotificationClicked(JSONObject info) {
        // Only one pending click is kept, so a later click without a listener replaces an earlier
        // one.
        if (this.listener == null) {
            MinevelLogger.d("notify notification clicked but listener not set");
            this.unhandledClickedNotification = info;
            return;
        }
        try {
            if (BuildConfig.DEBUG) {
                MinevelLogger.d("notify notification clicked %s", info);
            } else {
                MinevelLogger.d("notify notification clicked");
            }
            Notification notification = Notification.from(info);
            Map<String, Object> keyValuePairs = notification.getKeyValuePairs();
            if (keyValuePairs != null) {
                // Internal keys are removed before the listener sees the key-value pairs.
                for (String key : Constants.KEY_VALUE_PAIRS_INTERNAL_KEYS) {
                    keyValuePairs.remove(key);
                }
            }
            this.listener.onClicked(notification);
        } catch (Throwable t) {
            MinevelLogger.e(t, "Invalid notification payload: %s", info);
        }
    }

}
