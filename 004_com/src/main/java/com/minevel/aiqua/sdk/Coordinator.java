/*
 * Acts as the SDK's central singleton, tying together initialization, event logging, user
 * properties, in-app campaigns, recommendations, inboxes and notification-click delivery. The
 * static initialize methods store the app and sender ids in preferences and create the shared
 * instance. startInitialization then fetches remote config, and both its success and failure
 * callbacks call initRecommendation, which registers stateListener so that each move to the
 * foreground runs startSession. Every logged event passes through sendEvent: it validates the
 * name, adds attribution and notification fields, hands the JSON to DataCollector, records it in
 * LoggedEventStore and asks InAppManager to match campaigns. State is shared through the static
 * instance, appId and senderId fields, the lazily created InstallRepository and default
 * preferences.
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
import com.minevel.aiqua.geofence.GeofenceChecker;
import com.minevel.aiqua.recommendation.RecommendationClientImpl;
import com.minevel.aiqua.recommendation.RecommendationScenarioImpl;
import com.minevel.aiqua.recommendation.RecommendationService;
import com.minevel.aiqua.sdk.datacollection.DataCollector;
import com.minevel.aiqua.sdk.datacollection.DataTrackingConfigProvider;
import com.minevel.aiqua.sdk.db.event_string.EventStringStore;
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventStore;
import com.minevel.aiqua.sdk.location.LocationProvider;
import com.minevel.aiqua.sdk.model.EventModel;
import com.minevel.aiqua.sdk.notification.NotificationManagerHelper;
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfig;
import com.minevel.aiqua.sdk.repo.InstallRepository;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.minevel.common.ApplicationStateDetector;
import com.minevel.sdk.Minevel;
import com.minevel.sdk.AsyncResult;
import com.minevel.sdk.data.DataTrackingConfig;
import com.minevel.sdk.push.notification.Notification;
import com.minevel.sdk.push.notification.NotificationListener;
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

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coordinator  {
    /**
     * Static, so every method reads the values last set by initializeSdk or loaded from
     * preferences by startInitialization; both stay null until one of those runs.
     */
    private static String appId;
    private static String senderId;

    private final com.minevel.common.rest.RestClient restClient;

    private final DataCollector dataCollector;
    /**
     * Fixed pool of four threads used only by displayCampaignAsync; any further display tasks wait
     * in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool( 4 );
    /**
     * Stays null until initRecommendation finds a non-empty recommendation URL;
     * fetchRecommendation checks for null before using it.
     */
    private RecommendationService recommendationClient;
    private final com.minevel.internal.data.AttributionStore dataStore;
    /**
     * Created on first use by getRepository with the first context passed, then shared by all
     * static and instance code.
     */
    private static InstallRepository repository;
    /**
     * Set by getInstance or initializeSdk; static helpers, stateListener and
     * logRecommendationClick reach the Coordinator through this field.
     */
    private static Coordinator instance = null;
    private final EventStringStore eventStringStore;
    private final LoggedEventStore loggedEventStore;
    /**
     * Held weakly, so most methods read it first and return early, or return null, "" or a default
     * value, once it has been cleared.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Updated by stateListener; sendEvent reads it to choose between showing a campaign at once
     * and retrying after one second.
     */
    private boolean inForeground = true;
    /**
     * Package-visible and created only by initInAppManager once an instance exists, so it can be
     * null; the public campaign methods check for that before delegating.
     */
    InAppManager inAppManager;

    /**
     * Static flag that sendEvent clears whenever a notification_clicked event (any letter case)
     * passes name validation.
     */
    static boolean clickPending = false;

    /**
     * Synchronized so concurrent first calls create a single repository; later calls ignore the
     * context they pass and reuse the first one.
     */
    private static synchronized InstallRepository getRepository( Context context ) {
        if ( repository == null ) {
            repository = new InstallRepository( context );
        }
        return repository;
    }

    public static Coordinator getInstance( Context context ) {
        // Switching to the application context first means the weak reference and the stores are
        // built on the application-wide context, not on an Activity.
        context = context.getApplicationContext();

        // Only the first call builds the Coordinator and runs an implicit initialization, which
        // skips fetching when user details were requested in the last 12 hours; later calls return
        // the existing instance untouched.
        if ( instance == null ) {
            instance = new Coordinator( context );

            instance.startInitialization( true );
        }
        return instance;
    }


    public static void initializeWithSdkType(
            Context context, String sdkType, String sdkVersion, String app_id, String senderId ) {
        // A null sender id becomes a fixed default string, so the preference written by
        // initializeSdk is never null and startInitialization sees a non-empty value.
        if ( senderId == null ) {
            senderId = "YOUR_SENDER_ID";
        }

        // SDK type and version are written to the repository before initializeSdk starts
        // initialization.
        getRepository( context ).setSdkType( sdkType );
        getRepository( context).setSdkVersion( sdkVersion );

        initializeSdk( context, app_id, senderId );
    }

    /**
     * Initialize InAppManager with the application in foreground state.
     *
     * @param application The Application
     */
    public static void initializeForeground( Application application ) {
        // Runs only when there is no Coordinator or no manager yet; with no Coordinator,
        // initInAppManager just logs a warning, so only the detector state gets set.
        if ( instance == null || instance.inAppManager == null ) {
            ApplicationStateDetector.initialize(
                    application, ApplicationStateDetector.State.FOREGROUND );


            initInAppManager( application );
        }
    }

    public static void initialize( Application application,
                                   String appId,
                                   String senderId ) {
        // Marks the SDK type as "android" with the bundled SDK version and takes the
        // background-start path.
        initializeInBackground( application, appId, senderId,
                "android", SdkUtils.getSdkVersion() );
    }

    public static void initializeInBackground( Application application, String appId,
                                               String senderId, String sdkType,
                                               String sdkVersion ) {
        if ( senderId == null ) {
            senderId = "YOUR_SENDER_ID";
        }
        // Unlike initializeWithSdkType, this records the app as starting in the background, so
        // startSession waits for stateListener to see a move to the foreground.
        ApplicationStateDetector.initialize( application, ApplicationStateDetector.State.BACKGROUND );
        // If no Coordinator exists yet this only logs a warning; the manager is created later by
        // fetchUserDetails or setCurrentActivity.
        initInAppManager( application );

        getRepository( application ).setSdkType( sdkType );
        getRepository( application ).setSdkVersion( sdkVersion );

        initializeSdk( application.getApplicationContext(), appId, senderId );
    }

    public static String getAppId() {
        return appId;
    }

    public static void setCurrentActivity( Activity currActivity ) {
        // Makes sure the manager exists before the activity is handed to it; neither step does
        // anything while no Coordinator exists.
        initInAppManager( currActivity.getApplication() );

        if ( instance != null && instance.inAppManager != null ) {
            instance.inAppManager.setCurrentActivity( currActivity );
        }
    }

    /**
     * Keeps inboxes from the shared AiqInbox.inboxes map whose status matches any requested flag,
     * in that map's iteration order. For example, (true, false, false) returns only UNREAD
     * entries, and passing all three as false returns an empty array.
     */
    public static AiqInbox[] getInboxes( boolean getUnread, boolean getRead, boolean getDeleted ) {
        List<AiqInbox> inboxList = new ArrayList<>();
        for ( AiqInbox inbox : AiqInbox.inboxes.values() ) {
            if ( ( getUnread && inbox.status == AiqInbox.Status.UNREAD ) ||
                    ( getRead && inbox.status == AiqInbox.Status.READ ) ||
                    ( getDeleted && inbox.status == AiqInbox.Status.DELETED ) ) {
                inboxList.add( inbox );
            }
        }
        AiqInbox[] inboxes = new AiqInbox[ inboxList.size() ];
        inboxList.toArray( inboxes );
        return inboxes;
    }

    public static void updateInboxRecordLimit( int limit ) {
        AiqInbox.updateRecordLimit( limit );
    }

    public static boolean isDebugMode() {
        return false;
    }

    /**
     * Runs on each move to the foreground, through stateListener or initRecommendation. It logs
     * the launch events, starts the attribution session, starts push setup and fetches user
     * details; campaigns are chosen only inside the fetch callback.
     */
    private void startSession() {
        MinevelLogger.d( "start session" );

        Context context = contextRef.get();
        if ( context == null ) return;

        this.dataCollector.updateLocationTracking( false );

        // A stored firstLaunchTime of 0, the default when the key is absent, marks the first
        // session. Storing the current time makes first_app_launched a one-time event, while
        // app_launched is logged on every session.
        if ( SdkUtils.getLongPreference( context, "firstLaunchTime", 0L ) == 0L ) {
            SdkUtils.saveLongPreference( "firstLaunchTime",
                    System.currentTimeMillis(), context );
            logEvent( "first_app_launched" );
        }

        logEvent( "app_launched" );

        dataStore.onSessionStart( context );

        SdkUtils.initPushAsync( context );
        setCustomData( "sdkVersion", SdkUtils.getSdkVersion() );

        // The callback runs only when the user-details fetch succeeds, because fetchUserDetails'
        // failure path never calls the handler; after a failed fetch no launch campaign is shown
        // in that session.
        fetchUserDetails( true, checkGeofence( context ), () -> {
            boolean campaignDisplayed = false;

            try {
                JSONObject data = new JSONObject().put( "display", "immediately" );
                // The immediate campaign has priority; the launch campaigns are tried only when it
                // was not displayed.
                campaignDisplayed = inAppManager.displayCampaign( "aiq_immediate_campaign", data );
            } catch ( JSONException e ) {
                MinevelLogger.e( e, "Error in displaying immediate campaign" );
            }

            if ( !campaignDisplayed ) {
                // The first-launch flag is marked even when no campaign matched, so the
                // first_app_launched campaign gets one chance in a single session; app_launched is
                // then the fallback.
                if ( !getRepository( context ).isFirstLaunchShown() ) {
                    // detect the first EVER launch
                    campaignDisplayed = inAppManager.displayCampaign( "first_app_launched", null );
                    getRepository( context ).markFirstLaunchShown();
                }

                if ( !campaignDisplayed ) {
                    // detect any launch
                    inAppManager.displayCampaign( "app_launched", null );
                }
            }
        } );
    }

    /**
     * Builds a new provider and checker on each call; the result becomes the
     * locationServiceAutomatic argument of fetchUserDetails.
     */
    private Boolean checkGeofence( Context context ) {
        LocationProvider locationProvider = new LocationProvider( context );
        GeofenceChecker geofenceChecker = new GeofenceChecker( context, locationProvider );

        return geofenceChecker.check();
    }

    /**
     * Called from both the success and failure callbacks of fetchRemoteConfig, so recommendations,
     * inbox loading and session start do not depend on the config fetch succeeding.
     */
    private void initRecommendation( String appId, Long minevelId ) {
        Context context = contextRef.get();
        if ( context == null ) return;

        String recommendationUrl = getRepository( context ).getRecommendationUrl();
        // With an empty URL the client is left as it was, null on first run, and
        // fetchRecommendation then logs a warning and returns.
        if ( SdkUtils.isNonEmpty( recommendationUrl ) ) {
            recommendationClient = new RecommendationClientImpl(
                    recommendationUrl,
                    appId,
                    minevelId,
                    restClient );
        } else
            MinevelLogger.w( "recommendation url is invalid" );

        try {
            // A failure here is logged and skipped, so inbox loading and listener registration
            // still happen.
            AIQP.initialize( context.getApplicationContext() );
        } catch ( Exception e ) {
            MinevelLogger.e( e, "Exception in initializing sdk" );
        }

        AiqInbox.loadInboxes( context );

        ApplicationStateDetector stateDetector = ApplicationStateDetector.getInstance();
        // The hasListener check stops double registration. initializeSdk removes the listener when
        // it reuses an instance, so after re-initialization this block runs again and may start a
        // new session.
        if ( !stateDetector.hasListener( stateListener ) ) {
            stateDetector.addListener( stateListener );
            // When the app is already in the foreground, the session starts now rather than
            // waiting for the next state change.
            if ( stateDetector.getState() == ApplicationStateDetector.State.FOREGROUND ) {
                MinevelLogger.d( "initialize and start session" );
                startSession();
            }
        }
    }

    /**
     * Uses the view attribution window, 3600 seconds unless another value was stored.
     */
    private Long getLastNotificationId() {
        return getAttributionId( "lastNotification", "attributionWindow",
                3600L );
    }

    /**
     * Uses the click attribution window, 86400 seconds unless another value was stored.
     */
    private Long getLastClickNotificationId() {
        return getAttributionId( "lastClickNotification", "clickAttributionWindow",
                86400L );
    }

    /**
     * Reads a stored notification JSON with "time" in seconds and "id" in it, and returns the id
     * while it is still inside the window. Returns 0L when the context is gone, and null when
     * nothing is stored, when the window has passed or when the JSON cannot be parsed.
     */
    private Long getAttributionId( String notificationKey, String attributionKey,
                                   long defaultAttributionWindow ) {
        Context context = contextRef.get();
        if ( context == null ) return 0L;

        String notificationInfo =
                SdkUtils.getDefaultPrefs( context ).getString( notificationKey, "" );
        if ( notificationInfo.isEmpty() ) return null;

        try {
            long attributionWindow =
                    SdkUtils.getDefaultPrefs( context ).getLong( attributionKey,
                            defaultAttributionWindow );

            JSONObject info = new JSONObject( notificationInfo );
            long pushTime = info.optLong( "time", 0L );

            // Example with a 3600-second window: a push stored at time 1000 and read at 4000 gives
            // 3000 < 3600, so the id is returned; read at 4600 it gives 3600 >= 3600, so null. A
            // missing "time" counts as 0, which almost always expires.
            if ( SdkUtils.currentTimeSeconds() - pushTime >= attributionWindow ) {
                return null;
            }

            // optLong yields 0 when "id" is missing or not numeric.
            return info.optLong( "id" );
        } catch ( JSONException e ) {
            MinevelLogger.d( e, "JSONException in getting the notification id from preferences" );

            return null;
        }
    }

    /**
     * Rejects null, any name containing a dot, and names longer than 64 characters; a name of
     * exactly 64 characters passes. For example, "cart.add" fails while "cart_add" passes.
     */
    private boolean isValidEventName( String eventName ) {
        if ( null == eventName ) return false;

        if ( eventName.contains( "." ) ) {
            MinevelLogger.e( "eventName should not contain \".\" " );
            return false;
        }

        if ( eventName.length() > 64 ) {
            MinevelLogger.e( "eventName should be maximum of 64 characters" );
            return false;
        }

        return true;
    }

    /**
     * Sends each object of each array as its own event, with that object as the parameters and no
     * value or currency. A JSONException ends the loop, so later objects are not sent.
     */
    @Deprecated
    private void sendMultiEvents( String eventName, Set<JSONArray> multiEventArraySet,
                                  boolean attributionEnabled ) {

        try {
            for ( JSONArray jsonArray : multiEventArraySet ) {
                for ( int j = 0; j < jsonArray.length(); j++ ) {
                    sendEvent( eventName, jsonArray.getJSONObject( j ), null, null,
                            attributionEnabled );
                }
            }
        } catch ( JSONException e ) {
            Log.e( this.getClass().getSimpleName(), "", e );
        }
    }

    /**
     * Shared path for all logEvent variants. Builds the payload, hands it to DataCollector,
     * records it locally and then lets InAppManager match campaigns. Any failure, including a
     * missing context or an invalid name, drops the event without telling the caller.
     */
    private void sendEvent( String eventName, JSONObject eventInfo,
                            Double valuePerItem, String valuePerItemCurrency,
                            boolean attributionEnabled ) {
        Context context = this.contextRef.get();
        if ( context == null ) return;

        try {
            if ( !isValidEventName( eventName ) ) {
                return;
            }

            // Compared ignoring case, so "Notification_Clicked" also clears the pending-click
            // flag.
            if ( "notification_clicked".equalsIgnoreCase( eventName ) ) {
                clickPending = false;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put( "eventName", eventName );
            jsonObject.put( "parameters", eventInfo );

            // Each name listed in TrackingParams.attributionParams that has a stored value is
            // copied over. Names also in attributionParamSet go into a nested "ads" object; the
            // rest go at the top level.
            JSONObject attributeParams = dataStore.getAttributionParams( context );
            if ( attributeParams != null ) {
                for ( String paramName: TrackingParams.attributionParams ) {
                    Object paramVal = attributeParams.opt( paramName );
                    if ( paramVal != null ) {
                        if ( TrackingParams.attributionParamSet.contains( paramName ) ) {
                            JSONObject ads = jsonObject.optJSONObject( "ads" );
                            if ( ads == null ) {
                                ads = new JSONObject();
                            }
                            ads.put( paramName, paramVal );
                            jsonObject.put( "ads", ads );
                        } else {
                            jsonObject.put( paramName, paramVal );
                        }
                    }
                }
            }

            // org.json removes a key when put is given null, so "vts" appears only when a value
            // was passed.
            jsonObject.put( "vts", valuePerItem );
            // Only three-character currency codes are kept; for example, "USD" is sent, while "US"
            // or "EURO" is silently dropped.
            if ( ( valuePerItemCurrency != null ) && ( valuePerItemCurrency.length() == 3 ) ) {
                jsonObject.put( "vtsCurr", valuePerItemCurrency );
            }
            // With attribution on, the view and click ids are checked on their own against their
            // own windows, so an event can carry both, either one or neither.
            if ( attributionEnabled ) {
                Long notificationId = getLastNotificationId();
                if ( notificationId != null ) {
                    jsonObject.put( "notificationId", notificationId );

                    long dripPushId = SdkUtils.getLongPreference( context, "dp", 0L );
                    // The event is flagged as a drip push when the stored "dp" preference equals
                    // the attributed notification id.
                    if ( dripPushId == notificationId ) {
                        jsonObject.put( "dripPush", true );
                    }
                }

                Long clickNotificationId = getLastClickNotificationId();
                if ( clickNotificationId != null ) {
                    jsonObject.put( "lastClkdNotId", clickNotificationId );
                }
            }

            // The JSON goes to the collector first; the local store then keeps only the name, the
            // time and the raw eventInfo, not the attribution fields.
            collectJson( jsonObject );

            EventModel eventModel =
                    new EventModel( eventName, System.currentTimeMillis(), eventInfo );
            loggedEventStore.save( eventModel );
            loggedEventStore.flush();

            // Launch events are left out here because startSession shows launch campaigns itself
            // after user details arrive.
            boolean isFirstsLaunch =
                    eventName.equalsIgnoreCase( "app_launched" ) ||
                            eventName.equalsIgnoreCase( "first_app_launched" );
            if ( this.inAppManager != null && !isFirstsLaunch ) {
                if ( inForeground ) {
                    inAppManager.displayCampaign( eventName, eventInfo );
                } else {
                    MinevelLogger.d(
                            "match and display (delay): %s, %s", eventName, eventInfo );
                    // retry once after 1 second in case the app comes to foreground
                    MinevelUtil.runOnMainThread( 1000, () -> {
                        if ( inForeground ) {
                            inAppManager.displayCampaign( eventName, eventInfo );
                        } else {
                            MinevelLogger.d(
                                    "match and display but in background: %s, %s",
                                    eventName, eventInfo );
                        }
                    } );
                }
            }
        } catch ( Throwable e ) {
            MinevelLogger.d(
                    e, "Error in sending event: %s, %s, %s, %s, %b",
                    eventName, eventInfo, valuePerItem, valuePerItemCurrency,
                    attributionEnabled );
        }
    }

    /**
     * The key "gcmId" is refused. A null value is stored as JSONObject.NULL to clear the property,
     * and values that are not JSON primitives are ignored with nothing logged.
     */
    private <E> void setProperty( String propertyName, E propertyValue ) {
        if ( "gcmId".equals( propertyName ) ) {
            MinevelLogger.e( "Keys cannot be %s", "gcmId" );
            return;
        }

        if ( propertyValue == null ) {
            this.setCustomData( propertyName, JSONObject.NULL );
            return;
        }
        if ( SdkUtils.isJsonPrimitive( propertyValue ) ) {
            this.setCustomData( propertyName, propertyValue );
        }
    }

    private Long getMinevelIdValue() {
        if ( contextRef.get() == null ) return null;

        // Reads the context twice; the null check above guards only the first read.
        return SdkUtils.obtainUserId( contextRef.get() );
    }

    /**
     * The stored exit push is read before ConfigHandler processes the message. The "exit-push"
     * object is saved only while nothing is stored, so the first one received is kept and later
     * ones do not replace it.
     */
    private void handleRemoteMessage( JSONObject remoteMessage ) {
        try {
            Context context = contextRef.get();
            if ( null == context ) {
                MinevelLogger.d( "Skip handling remote message due to lost of context." );
                return;
            }

            String firstExitPush = getRepository( context ).getExitPush();

            ConfigHandler.handleRemoteMessage( context, remoteMessage );

            // The save needs both an empty stored value and an "exit-push" key that holds a JSON
            // object.
            if ( firstExitPush.isEmpty() && remoteMessage.has( "exit-push" ) ) {
                JSONObject firstExitPushJSON = remoteMessage.optJSONObject( "exit-push" );
                MinevelLogger.d( "First exit push message: %s", firstExitPushJSON );

                if ( null != firstExitPushJSON ) {
                    getRepository( context ).setExitPush( firstExitPushJSON.toString() );
                }
            }

        } catch ( Exception e ) {
            MinevelLogger.d( e, "Exception in fetch/add first exit push" );
        }
    }

    public <T extends Activity> void pauseCampaigns( Class<T> clazz ) {
        if ( inAppManager == null ) {
            MinevelLogger.e( "Failed to pause campaigns since inAppManager is null." );
            return;
        }

        inAppManager.pauseCampaigns( clazz );
    }

    /**
     * Makes sure the manager exists, because the success callback calls it without a null check.
     * On success it updates campaigns, then location handling, then the remote-message config, and
     * only then calls the handler. On failure it logs and never calls the handler.
     */
    public void fetchUserDetails( Boolean autoFetch, Boolean locationServiceAutomatic,
                                  com.minevel.common.CompletionHandler handler ) {
        Context context = this.contextRef.get();
        if ( context == null ) return;
        Application application = (Application) context.getApplicationContext();
        initInAppManager( application );

        UserFetcher userFetcher = new UserFetcher( application, restClient );
        userFetcher.fetch( autoFetch, locationServiceAutomatic,
                new Function1< JSONObject, Unit >() {
                    @Override
                    public Unit invoke( JSONObject jsonObject ) {
                        inAppManager.updateCampaigns( jsonObject );
                        com.minevel.internal.location.LocationHandler.getInstance()
                                .handleUserDetails( jsonObject );
                        handleRemoteMessage( jsonObject );
                        if ( handler != null ) {
                            handler.onComplete();
                        }
                        return null;
                    }
                },
                new Function1< Throwable, Unit >() {
                    @Override
                    public Unit invoke( Throwable throwable ) {
                        MinevelLogger.e( "User server fetching error %s, using cache data", throwable );
                        return null;
                    }
                } );
    }

    public String getMinevelIdString() {
        Long minevelId = getMinevelIdValue();
        // Returns an empty string instead of null when the context is gone, so callers can format
        // it directly.
        return minevelId == null ? "" : minevelId.toString();
    }

    /**
     * Synchronized so two renewals cannot interleave. The flush comes first so data already
     * collected is sent before the stores below are cleared.
     */
    public synchronized void renewMinevelId() {
        Context context = this.contextRef.get();
        if ( context == null ) {
            MinevelLogger.d( "renew Minevel Id but no context" );
            return;
        } else {
            MinevelLogger.d( "start renewing Minevel Id" );
        }

        flush();

        Map segments = com.minevel.internal.MinevelInternal.getInstance()
                .getRemoteConfigManager().getSegments( context );

        // The stored minevel id, push preference and segments are captured before resetIdentity and
        // written back afterwards, so they survive renewal.
        long existingMinevelId = getRepository( context ).getMinevelId();
        boolean pushPreference = getRepository( context ).getPushPreference();

        // clearing identity
        getRepository( context ).resetIdentity();

        // clean local cache
        if ( this.inAppManager != null ) {
            // Local caches are cleared in place: campaigns, pending notification jobs, inbox
            // (reloaded straight after clearing), logged events, event strings and collected data.
            this.inAppManager.reset();
        }
        NotificationJobIntentService.cancelAll();
        AiqInbox.clearAiqInbox();
        AiqInbox.loadInboxes( context );
        loggedEventStore.clear();
        eventStringStore.clear();
        dataCollector.clear();

        // generate a new id
        long newMinevelId = SdkUtils.regenerateUserId( context );
        // App and sender ids are written again from the static fields after the reset, so
        // startInitialization still finds both in preferences.
        SdkUtils.saveStringPreference( "appId", Coordinator.appId, context );
        SdkUtils.saveStringPreference( "senderId", senderId, context );

        // restore values
        getRepository( context ).setMinevelId( existingMinevelId );
        getRepository( context ).setPushPreference( pushPreference );
        com.minevel.internal.MinevelInternal.getInstance()
                .getRemoteConfigManager().setSegments( context, segments );

        MinevelLogger.i( "finish renewing Minevel Id: appId=%s, minevelId=%s, senderId=%s",
                Coordinator.appId, newMinevelId, senderId );

        // Runs the same follow-up as an explicit initialization. Updating lastGetUserDetailsTime
        // means an implicit getInstance within the next 12 hours will not fetch again.
        SdkUtils.initPushAsync( context );
        setCustomData( "sdkVersion", SdkUtils.getSdkVersion() );
        SdkUtils.requestUserDetails( context );
        SdkUtils.saveLongPreference(
                "lastGetUserDetailsTime", SdkUtils.currentTimeSeconds(), context );

        fetchUserDetails( true, checkGeofence( context ), null );
    }

    /**
     * Creates the manager at most once per instance and only once an instance exists; otherwise it
     * only logs a warning.
     */
    private static void initInAppManager( Application application ) {
        if ( instance == null ) {
            MinevelLogger.w( "initialize InAppManager but coordinator not initialized" );
        } else if ( instance.inAppManager == null ) {
            instance.inAppManager = new InAppManager( application );
        }
    }

    /**
     * Stores the ids in the static fields and preferences, starts the session tracker, then
     * creates or reuses the singleton before running an explicit initialization.
     */
    private static void initializeSdk( Context context, String app_id, String sender_id ) {
        appId = app_id;
        senderId = sender_id;

        SdkUtils.saveStringPreference( "appId", appId, context );
        SdkUtils.saveStringPreference( "senderId", senderId, context );

        // Push storage is switched off on every initialization, so enablePushStorage takes effect
        // only when called after initialize.
        SdkUtils.saveBooleanPreference(
                "pushNotificationStorageEnabled", false, context );

        SessionTracker.instance.start( context );

        if ( instance == null ) {
            MinevelLogger.d( "Inside initializeSdk : qg object is null creating new object" );
            instance = new Coordinator( context );
        } else {
            MinevelLogger.d( "Inside initializeSdk : qg object is not null" );
            // When the instance is reused, its listener is removed so initRecommendation registers
            // it again and can start a session for the current foreground state.
            ApplicationStateDetector.getInstance().removeListener( instance.stateListener );
        }

        // Old logged events are cleaned up before this initialization logs any new ones.
        instance.loggedEventStore.cleanup();
        // The -1 default tells "never set" apart from a stored value. For example, on first
        // install both windows are saved as 3600 and 86400, while a window set earlier by the app
        // is kept.
        if ( SdkUtils.getLongPreference( context, "attributionWindow", -1L ) == -1L ) {
            instance.setAttributionWindow( 3600L );
        }

        if ( SdkUtils.getLongPreference( context, "clickAttributionWindow", -1L ) == -1L ) {
            instance.setClickAttributionWindow( 86400L );
        }

        // An explicit call never skips the fetch, unlike the implicit path from getInstance.
        instance.startInitialization( false );
    }

    /**
     * Builds the local stores and the DataCollector on the given context, which the static entry
     * points always pass as the application context. Each construction also replaces the
     * process-wide default uncaught-exception handler.
     */
    public Coordinator( Context context ) {
        contextRef = new WeakReference<>( context );
        com.minevel.common.rest.HttpRestClient httpRestClient =
                com.minevel.internal.MinevelInternal.getInstance().getRestClient();
        restClient = httpRestClient;

        dataStore = new com.minevel.internal.data.AttributionStore();
        loggedEventStore = LoggedEventStore.create( context );
        // Each store is initialized right after it is created, before DataCollector receives the
        // event string store.
        loggedEventStore.init();
        eventStringStore = EventStringStore.create( context );
        eventStringStore.init();

        dataCollector = new DataCollector( context, httpRestClient, 5L, eventStringStore );

        // Notification channels exist only from Android O (API 26), so older versions skip
        // creating them.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannels.createChannels( context );
            NotificationManagerHelper.getInstance( context ).initChannels();
        }

        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler( contextRef.get() ) );
    }

    /**
     * Loads the stored ids and fetches remote config, then wires recommendations and the session
     * listener from the callbacks. An implicit call returns early when user details were requested
     * less than 43200 seconds (12 hours) ago.
     */
    public void startInitialization( boolean implicit ) {
        final Context context = this.contextRef.get();
        if ( context == null ) {
            MinevelLogger.d( "initialize but no context: %b", implicit );

            return;
        }

        String app_id = SdkUtils.getDefaultPrefs( context ).getString( "appId", "" );
        String sender_id =
                SdkUtils.getDefaultPrefs( context ).getString( "senderId", "" );

        // If either id is missing, this only logs a message; no remote config is fetched, and
        // recommendations and session start do not run through this path.
        if ( sender_id.isEmpty() || app_id.isEmpty() ) {
            MinevelLogger.d( "Please call initializeSdk function in onCreate() method" );
        } else {
            appId = app_id;
            senderId = sender_id;

            if ( implicit ) {
                long lastTime =
                        SdkUtils.getDefaultPrefs(
                                context ).getLong( "lastGetUserDetailsTime", 0L );
                long now = SdkUtils.currentTimeSeconds();
                // Example: a last fetch at 10000 and now at 50000 gives 40000 < 43200, so an
                // implicit call just logs and returns; at 60000 the gap is 50000 and the fetch
                // goes ahead.
                if ( now - lastTime < 43200L ) {
                    MinevelLogger.i(
                            "initialize (implicit, not fetch): appId=%s, minevelId=%s, senderId=%s",
                            appId, getMinevelIdString(), senderId );
                    return;
                }
            }

            MinevelLogger.i( "initialize: implicit=%b, appId=%s, minevelId=%s, senderId=%s",
                    implicit, appId, getMinevelIdString(), senderId );

            this.dataCollector.updateLocationTracking( false );

            SdkUtils.requestUserDetails( context );

            // avoid fetching too often
            SdkUtils.saveLongPreference( "lastGetUserDetailsTime",
                    SdkUtils.currentTimeSeconds(), context );

            // Captured before the fetch so the callback can tell whether the GPS collection
            // setting changed.
            boolean collectGpsPreviousValue =
                    getRepository( context ).getLocationSettings().isCollectGps();

            // The third argument is true only for an explicit call made after Minevel has left the
            // Created state.
            com.minevel.internal.MinevelInternal.getInstance().getRemoteConfigManager().fetchRemoteConfig( context, app_id,
                    !implicit && Minevel.getInitializationState().getValue() !=
                            Minevel.InitializationState.Created,
                    new Function1< RemoteConfig, Unit >() {
                        @Override
                        public Unit invoke( RemoteConfig remoteConfig ) {
                            // The attribution store and the collector reload their state before
                            // the location decisions below.
                            MinevelLogger.d( "remote config fetched" );

                            dataStore.reload();
                            dataCollector.refresh();

                            // Passes true only when the config has location settings and
                            // collectGps differs from the earlier value; for example, false before
                            // and true now gives true, and true both times gives false.
                            dataCollector.updateLocationTracking(
                                    remoteConfig.getLocationSettings() != null &&
                                    collectGpsPreviousValue != remoteConfig.getLocationSettings().isCollectGps()
                            );
                            if ( remoteConfig.getLocationSettings() != null &&
                                    remoteConfig.getLocationSettings().shouldCollectNow() ) {
                                dataCollector.startLocationCollection();
                            }

                            // Recommendations and session start come before
                            // ConfigHandler.applyRemoteConfig in this callback.
                            initRecommendation( app_id, getMinevelIdValue() );

                            // The context is read again because the callback may run after the
                            // reference has been cleared.
                            Context context = contextRef.get();
                            if ( context != null ) {
                                ConfigHandler.applyRemoteConfig( context, remoteConfig );
                            }

                            return null;
                        }
                    },
                    new Function1< Throwable, Unit >() {
                        @Override
                        public Unit invoke( Throwable throwable ) {
                            // On a failed config fetch, initRecommendation still runs, so sessions
                            // and inbox loading start with the stored settings.
                            initRecommendation( app_id, getMinevelIdValue() );
                            return null;
                        }
                    } );
        }
    }

    public void enablePushStorage() {
        Context context = this.contextRef.get();
        if ( context == null ) return;

        // Lasts only until the next initializeSdk, which sets this preference back to false.
        SdkUtils.saveBooleanPreference(
                "pushNotificationStorageEnabled", true, context );
    }

    public void setMaxStoredNotifications( long maxNumStoredNotifications ) {
        Context context = this.contextRef.get();
        if ( context == null ) return;

        // Stored exactly as given; this method does not check the value's range.
        SdkUtils.saveLongPreference(
                "maxNumStoredNotifications", maxNumStoredNotifications, context );
    }

    public JSONArray getStoredNotifications() {
        Context context = this.contextRef.get();
        // Returns null when the context is gone, while getStoredNotificationsJson returns "" in
        // the same case.
        if ( context == null ) return null;

        return NotificationStore.getStoredNotifications( context );
    }

    public String getStoredNotificationsJson() {
        Context context = this.contextRef.get();
        if ( context == null ) return "";

        return NotificationStore.getStoredNotificationsJson( context );
    }

    public void clearStoredNotifications() {
        Context context = this.contextRef.get();
        if ( context == null ) return;

        NotificationStore.clear( context );
    }

    public void removeStoredNotification( int idx ) {
        Context context = this.contextRef.get();
        if ( context == null ) return;

        // The index is passed on unchecked; NotificationStore decides what to do with an index out
        // of range.
        NotificationStore.remove( context, idx );
    }

    public void onStop() {
        Context context = this.contextRef.get();
        if ( context == null ) return;
        // Only logs; no session or flush work is done on stop.
        MinevelLogger.d( "onstop" );
    }

    public void setUserId( String userId ) {
        // All the profile setters below go through setProperty, so null clears the field with JSON
        // null and int values are boxed as Integers.
        setProperty( "user_id", userId );
    }

    public void setName( String name ) {
        setProperty( "name", name );
    }

    public void setFirstName( String firstName ) {
        setProperty( "first_name", firstName );
    }

    public void setLastName( String lastName ) {
        setProperty( "last_name", lastName );
    }

    public void setCity( String city ) {
        setProperty( "city", city );
    }

    public void setEmail( String email ) {
        setProperty( "email", email );
    }

    public void setDayOfBirth( int dayOfBirth ) {
        setProperty( "day_of_birth", dayOfBirth );
    }

    public void setMonthOfBirth( int monthOfBirth ) {
        setProperty( "month_of_birth", monthOfBirth );
    }

    public void setYearOfBirth( int yearOfBirth ) {
        setProperty( "year_of_birth", yearOfBirth );
    }

    public void setPhoneNumber( String phoneNo ) {
        setProperty( "phoneNo", phoneNo );
    }

    /**
     * The UTM setters use camelCase keys and are separate from the UTM query parameters that
     * handleAttributionUri reads from URIs.
     */
    public void setUtmSource( String value ) {
        setProperty( "utmSource", value );
    }

    public void setUtmMedium( String value ) {
        setProperty( "utmMedium", value );
    }

    public void setUtmTerm( String value ) {
        setProperty( "utmTerm", value );
    }

    public void setUtmContent( String value ) {
        setProperty( "utmContent", value );
    }

    public void setUtmCampaign( String value ) {
        setProperty( "utmCampaign", value );
    }

    /**
     * Process the given URI.
     */
    public void handleUri( Uri uri ) {
        // Attribution parsing runs only when the URI has both non-blank _lnuid and _lnchid
        // parameters; follower flags are checked in any case, and a failure in either step is
        // logged without stopping the code below.
        try {
            if ( handleLineUid( uri ) ) {
                handleAttributionUri( uri );
            }
            handleLineFollower( uri );
        } catch ( Throwable throwable ) {
            MinevelLogger.d( throwable, "handle url cookie sync failed: %s", uri );
        }

        // Runs even after a failure above; note the context passed may be null once the reference
        // has been cleared.
        dataStore.handleUri( contextRef.get(), uri );
    }

    public void handleActivityIntent( Activity activity ) {
        // Nothing is processed unless automatic URI tracking is enabled in the data tracking
        // config.
        if ( !getDataTrackingConfig().getAutoTrackUriOpened() ) {
            // No need for this auto-tracking
            return;
        }

        Intent intent = activity.getIntent();
        if ( intent == null ) {
            // No intent available
            MinevelLogger.d( "process activity intent but no intent: %s", activity );
            return;
        }

        Uri uri = intent.getData();
        if ( uri == null ) {
            // do nothing
            return;
        }

        // The flag lives on the Intent object, so a later call that sees the same Intent, for
        // example from the same activity, skips it.
        if ( intent.getBooleanExtra( "aiq_intent_handled", false ) ) {
            // this intent is already handled
            return;
        }

        // it looks like there's an intent to process,
        // put a flag to let future process skip it
        intent.putExtra( "aiq_intent_handled", true );

        // now handle the uri
        handleUri( uri );
    }

    /**
     * Values of zero or less fall back to 3600 seconds; for example, -5 is saved as 3600 and 7200
     * is saved as given.
     */
    public void setAttributionWindow( long attributionWindowInSeconds ) {
        Context context = this.contextRef.get();
        if ( context == null ) return;

        if ( attributionWindowInSeconds <= 0 ) {
            MinevelLogger.w(
                    "Invalid attribution window. Use default value instead" );
            attributionWindowInSeconds = 3600L;
        }
        SdkUtils.saveLongPreference( "attributionWindow",
                attributionWindowInSeconds, context );
    }

    /**
     * Same rule as setAttributionWindow, with 86400 seconds as the fallback.
     */
    public void setClickAttributionWindow( long attributionWindowInSeconds ) {
        Context context = this.contextRef.get();
        if ( context == null ) return;

        if ( attributionWindowInSeconds <= 0 ) {
            MinevelLogger.w(
                    "Invalid attribution window. Use default value instead" );
            attributionWindowInSeconds = 86400L;
        }
        SdkUtils.saveLongPreference( "clickAttributionWindow",
                attributionWindowInSeconds, context );
    }

    /**
     * Public generic entry to setProperty, so the gcmId, null and primitive-only rules apply to
     * any key.
     */
    public <E> void setValue( String Key, E Value ) {
        setProperty( Key, Value );
    }

    /**
     * Stores both ids only when both parameters are present and non-blank after trimming; the
     * result decides whether handleUri goes on to handleAttributionUri.
     */
    protected boolean handleLineUid( Uri uri ) {
        String lineUid = uri.getQueryParameter( "_lnuid" );
        String lineChannelId = uri.getQueryParameter( "_lnchid" );
        if ( lineUid != null && lineChannelId != null ) {
            lineUid = lineUid.trim();
            lineChannelId = lineChannelId.trim();
            if ( !lineUid.isEmpty() && !lineChannelId.isEmpty() ) {
                setCustomData( "line_uid", lineUid );
                setCustomData( "line_channel_id", lineChannelId );
                return true;
            }
        }
        return false;
    }

    protected void handleLineFollower( Uri uri ) {
        String lineNotFollower = uri.getQueryParameter( "aiq_id_line_not_follower" );
        // Boolean.parseBoolean returns true only for "true" in any case, so "yes" or "1" is stored
        // as false.
        if ( lineNotFollower != null ) {
            setCustomData( "line_not_follower", Boolean.parseBoolean( lineNotFollower ) );
        }
        String qgNotFollower = uri.getQueryParameter( "qg_not_follower" );
        if ( qgNotFollower != null ) {
            setCustomData( "qg_not_follower", Boolean.parseBoolean( qgNotFollower ) );
        }
        // parseBoolean(null) is false, so the ids are blanked only when both parameters are
        // present and true.
        if ( Boolean.parseBoolean( lineNotFollower ) && Boolean.parseBoolean( qgNotFollower ) ) {
            // reset both line uid and channel id when both flag are true
            setCustomData( "line_uid", "" );
            setCustomData( "line_channel_id", "" );
        }
    }

    /**
     * Expects aiqua_attr shaped as "<id>.click". For example, "12345.click" stores 12345 as both
     * the last clicked and the last notification, logs notification_clicked, then logs
     * qg_line_click. "12345.view", "12345" or a blank value return with nothing logged.
     */
    protected void handleAttributionUri( Uri uri ) {
        try {
            String attr = uri.getQueryParameter( "aiqua_attr" );
            if ( attr == null ) return;

            if ( attr.trim().isEmpty() ) {
                return;
            }

            String[] tokens = attr.split( "\\." );
            if ( tokens.length < 2 ) {
                return;
            }

            String notificationIdStr = tokens[ 0 ];
            if ( notificationIdStr.trim().isEmpty() ) {
                return;
            }

            String event = tokens[ 1 ];
            if ( !event.equalsIgnoreCase( "click" ) ) {
                return;
            }

            // A non-numeric id such as "abc.click" throws NumberFormatException, which is caught
            // below and ends the method.
            long notificationId = Long.parseLong( notificationIdStr );
            if ( contextRef.get() != null ) {
                // Storing both makes later events pick this id up through getLastNotificationId
                // and getLastClickNotificationId.
                SdkUtils.setLastClickNotification( contextRef.get(), notificationId );
                SdkUtils.setLastNotification( contextRef.get(), notificationId );
            }

            JSONObject eventData =
                    new JSONObject().put( "notificationId", notificationId );
            logEventWithInfo( "notification_clicked", eventData );
        } catch ( JSONException e ) {
            MinevelLogger.d( e, "error in handle Line URL" );
            // Returning from either catch also skips the qg_line_click event below.
            return;
        } catch ( NumberFormatException e ) {
            MinevelLogger.d( e, "Notification ID can not be converted to long" );
            return;
        }

        // The click event holds the full URL plus every UTM parameter from
        // TrackingParams.utmParams that is present and non-blank.
        try {
            JSONObject utmData = new JSONObject();
            utmData.put( "url", uri.toString() );

            for ( String utmKey: TrackingParams.utmParams ) {
                String utmValue = uri.getQueryParameter( utmKey );
                if ( utmValue != null && !utmValue.trim().isEmpty() ) {
                    utmData.put( utmKey, utmValue );
                }
            }
            logEventWithInfo( "qg_line_click", utmData );
        } catch ( JSONException e ) {
            MinevelLogger.d( e, "error in handle Line URL" );
        }
    }

    public void logException( JSONObject information ) {
        // Exceptions are logged as ordinary events under the fixed name qg_exception, with
        // attribution on.
        logEventWithSumCurrency( "qg_exception", information, null, null );
    }

    public void logEvent( String eventName ) {
        // The convenience variants all end in sendEvent with attribution on; only
        // logEventWithAttribution and logEventFull let the caller switch it off.
        logEventWithSumCurrency( eventName, (JSONObject) null, null, null );
    }

    public void logEventWithValue( String eventName, double valuePerItem ) {
        logEventWithSumCurrency( eventName, null, valuePerItem, null );
    }

    public void logEventWithInfo( String eventName, JSONObject eventInfo ) {
        logEventWithSumCurrency( eventName, eventInfo, null, null );
    }

    public void logEventWithAttribution( String eventName, JSONObject eventInfo,
                                         boolean attributionEnabled ) {
        logEventFull( eventName, eventInfo, null, null,
                attributionEnabled );
    }

    public void logEventWithValueCurrency( String eventName, double valuePerItem,
                                           String valuePerItemCurrency ) {
        logEventWithSumCurrency( eventName, null, valuePerItem, valuePerItemCurrency );
    }

    public void logEventWithSum( String eventName, JSONObject eventInfo, Double valuePerItem ) {
        logEventWithSumCurrency( eventName, eventInfo, valuePerItem, null );
    }

    public void logEventWithSumCurrency( String eventName, JSONObject eventInfo,
                                         Double valuePerItem, String valuePerItemCurrency ) {
        sendEvent( eventName, eventInfo, valuePerItem, valuePerItemCurrency,
                true );
    }

    public void logEventFull( String eventName, JSONObject eventInfo,
                              Double valuePerItem, String valuePerItemCurrency,
                              boolean attributionEnabled ) {
        sendEvent( eventName, eventInfo, valuePerItem, valuePerItemCurrency,
                attributionEnabled );
    }

    @Deprecated
    public void logMultiValueEvent( String eventName, JSONObject eventInfo,
                                    Double valuePerItem, String valuePerItemCurrency,
                                    String multiValueEventName, boolean attributionEnabled ) {
        // Logs nothing at all unless eventInfo has at least one valid array value. When it does,
        // the main event is sent with the arrays flattened to strings, then one event per array
        // element follows; for example, "purchase" with no multi-value name sends those as
        // "qg_cvt_purchase".
        if ( hasArrayValues( eventInfo ) ) {
            Pair<JSONObject, Set<JSONArray>> eventAndMultiEvents = splitMultiEvents( eventInfo );
            JSONObject eventParameters = eventAndMultiEvents.first;
            logEventWithSumCurrency( eventName, eventParameters, valuePerItem, valuePerItemCurrency );
            String multiEventName =
                    ( multiValueEventName == null || multiValueEventName.isEmpty() ) ? "qg_cvt_" +
                            eventName : multiValueEventName;
            sendMultiEvents( multiEventName, eventAndMultiEvents.second, attributionEnabled );
        }
    }

    /**
     * Example: {"b":[{"x":1}],"a":5} gives parameters {"a":5,"b":"[{\"x\":1}]"} and a set holding
     * the array. Returns null if reading a key fails.
     */
    Pair<JSONObject, Set<JSONArray>> splitMultiEvents( JSONObject eventInfo ) {

        try {

            JSONObject eventParameters = new JSONObject();
            Set<JSONArray> multiEventArraySet = new LinkedHashSet<>();

            Iterator<String> keysIterator = eventInfo.keys();
            List<String> keysList = new ArrayList<>();

            while ( keysIterator.hasNext() ) {
                String key = keysIterator.next();
                keysList.add( key );
            }

            // Sorting makes the order of parameters and arrays follow key names; the LinkedHashSet
            // keeps that order for sendMultiEvents.
            Collections.sort( keysList );

            for ( String key : keysList ) {
                Object value = eventInfo.get( key );

                if ( value instanceof JSONArray && isValidArray( (JSONArray) value ) ) {
                    multiEventArraySet.add( (JSONArray) value );
                    eventParameters.put( key, value.toString() );
                } else {
                    eventParameters.put( key, value );
                }
            }
            return new Pair<>( eventParameters, multiEventArraySet );
        } catch( JSONException e ) {
            Log.e( this.getClass().getSimpleName(), "", e );
            return null;
        }

    }

    /**
     * True only when at least one value is an array and every array is valid; any nested object
     * value, or any invalid array, returns false. For example, {"a":[{"x":1}],"n":2} is true,
     * while {"a":[1,2]} and {"o":{}} are false.
     */
    public boolean hasArrayValues( JSONObject eventInfo ) {
        try {
            Iterator<String> iterator = eventInfo.keys();
            boolean hasArrayValue = false;
            while ( iterator.hasNext() ) {
                String key = iterator.next();
                Object object = eventInfo.get( key );
                if ( object instanceof JSONObject ) {
                    return false;
                }
                if ( object instanceof JSONArray ) {
                    hasArrayValue = true;
                    if ( !isValidArray( (JSONArray) object ) ) {
                        return false;
                    }
                }
            }
            return hasArrayValue;
        } catch ( JSONException e ) {
            Log.e( this.getClass().getSimpleName(), "", e );
            return false;
        }
    }

    /**
     * Valid only when every element is a flat JSONObject; a primitive or nested array fails it. An
     * empty array passes because the loop never runs.
     */
    public boolean isValidArray( JSONArray jsonArray ) {
        try {
            for ( int i = 0; i < jsonArray.length(); i++ ) {
                Object object = jsonArray.get( i );
                if ( object instanceof JSONObject ) {
                    if ( !isFlatObject( (JSONObject) object ) ) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        } catch ( JSONException e ) {
            Log.e( this.getClass().getSimpleName(), "", e );
            return false;
        }

    }

    /**
     * Flat means no value is a JSONObject or JSONArray; primitives and JSON null are allowed.
     */
    public boolean isFlatObject( JSONObject object ) {
        try {
            Iterator<String> keys = object.keys();
            while ( keys.hasNext() ) {
                String key = keys.next();
                Object value = object.get( key );
                if ( value instanceof JSONObject || value instanceof JSONArray ) {
                    return false;
                }
            }
            return true;
        } catch ( JSONException e ) {
            Log.e( this.getClass().getSimpleName(), "", e );
            return false;
        }
    }

    /**
     * Registered by initRecommendation. Each move to the foreground updates inForeground and
     * starts a new session.
     */
    private final ApplicationStateDetector.Listener stateListener =
            new ApplicationStateDetector.Listener() {
                @Override
                public void onStateChanged( ApplicationStateDetector.State oldState,
                                            ApplicationStateDetector.State newState ) {
                    inForeground = newState == ApplicationStateDetector.State.FOREGROUND;

                    if ( newState == ApplicationStateDetector.State.FOREGROUND ) {
                        startSession();
                    }
                }

                // When the device is inside a geofence and the repository says it has not been
                // reported yet, this fetches user details with location enabled; getInstance may
                // create the Coordinator if none exists.
                public void onActivityResumed( Activity activity ) {
                    boolean showedToday = getRepository( activity ).isGeofenceReported();

                    LocationProvider locationProvider = new LocationProvider( activity );
                    GeofenceChecker geofenceChecker =
                            new GeofenceChecker( activity, locationProvider );
                    boolean isInGeofence = geofenceChecker.check();

                    if ( isInGeofence && !showedToday ) {
                        Coordinator.getInstance( activity )
                                .fetchUserDetails( true, true, null );
                    }
                }
            };

    public <E> void setCustomData( String key,  E data ) {
        // Everything set here goes into DataCollector; sendEvent and the profile setters reach it
        // through this method.
        dataCollector.put( key, data );
    }

    public void updateData( JSONObject jsonObject  ) {
        dataCollector.updateData( jsonObject );
    }

    public void resetDataCollection() {
        dataCollector.reset();
    }

    public void collectJson( JSONObject jsonObject  ) {
        // sendEvent hands every built event payload to the collector through this method.
        dataCollector.collect( jsonObject );
    }

    public void flush() {
        MinevelLogger.d( "flush" );
        // Sends through DataCollector; renewMinevelId calls this before clearing the stores.
        dataCollector.flush();
    }

    public void disableLocation() {
        // Loads, changes and saves the config; with no context the save is skipped, so nothing is
        // stored.
        DataTrackingConfig config = getDataTrackingConfig();
        config.setCollectLocation( false );
        setDataTrackingConfig( config );
    }

    public RecommendationScenario getRecommendationScenario( String scenarioId ) {
        // The scenario receives the client as it is now, which is null before initRecommendation
        // has set one.
        return new RecommendationScenarioImpl( scenarioId, recommendationClient );
    }

    /**
     * When no client exists the callback is never called, so callers must not wait on it. On
     * success a non-null result is logged as an impression before being passed to the wrapped
     * callback.
     */
    public void fetchRecommendation( String scenarioId, String productId, JSONObject queryParameters, final AsyncResult<JSONObject> asyncResult ) {
        if ( recommendationClient == null ) {
            MinevelLogger.w( "getRecommendationWithScenarioId() called " +
                    "while Minevel SDK is initializing or recommendation url is invalid" );
            return;
        }

        recommendationClient.getRecommendationWithScenarioId( scenarioId, productId, queryParameters,
                new AsyncResult<JSONObject>( asyncResult ) {
                    @Override
                    public void onSuccess( JSONObject object ) {
                        if ( object != null ) {
                            logRecommendationImpression( object );
                        }
                        super.onSuccess(object);
                    }
                } );

    }

    /**
     * Logs a recommendation_impression event with attribution off. A missing "items" array logs
     * nothing; an empty array logs only when expType is "no_rec"; one or more items always logs.
     */
    void logRecommendationImpression( JSONObject json ) {
        if ( json == null ) {
            return;
        }

        try {
            JSONObject recommendationJSON = new JSONObject();
            recommendationJSON.put( "scenario_id", json.optString( "scenarioId" ) );
            recommendationJSON.put( "model_id", json.optString( "modelId" ) );
            recommendationJSON.put( "recommendation_id", json.optString( "recId" ) );

            JSONArray items = json.optJSONArray( "items" );
            String expType = json.optString( "expType" );

            if ( items != null ) {
                if ( items.length() < 1 && !"no_rec".equals( expType ) ) {
                    // no items and expType is not "no_rec": no impression record
                    return;
                } else {
                    logEventWithAttribution(
                            "recommendation_impression", recommendationJSON,
                            false );
                }
            }
        } catch ( JSONException e ) {
            MinevelLogger.e( e, "Error getting recommendation parameters" );
        }
    }

    /**
     * All four ids must be non-empty, otherwise only a debug message is logged. The event is sent
     * through the static instance with attribution off.
     */
    public void logRecommendationClick(String scenarioId, String modelId, String productId,
            String recommendationId ) {

        if ( SdkUtils.isNonEmpty( scenarioId ) &&
             SdkUtils.isNonEmpty( modelId ) &&
             SdkUtils.isNonEmpty( productId ) &&
             SdkUtils.isNonEmpty( recommendationId )
        ) {
            try {
                JSONObject recommendationJSON = new JSONObject();
                recommendationJSON.put( "scenario_id", scenarioId );
                recommendationJSON.put( "model_id", modelId );
                recommendationJSON.put("product_id", productId );
                recommendationJSON.put( "recommendation_id", recommendationId );

                instance.logEventWithAttribution(
                        "recommendation_clicked",
                        recommendationJSON, false );
            } catch ( JSONException e ) {
                MinevelLogger.d( e, "Error Logging Recommendation Clicked" );
            }
        } else {
            MinevelLogger.d( "Recommendation Clicked: invalid parameters" );
        }
    }

    /**
     * This and the next two methods log an error and do nothing while the in-app manager has not
     * been created.
     */
    public void setInAppVisible( boolean visible ) {
        if ( inAppManager == null ) {
            MinevelLogger.e( "Failed to set in-app campaigns since inAppManager is null." );
            return;
        }

        inAppManager.setVisible( visible );
    }

    public void hideInAppCampaigns() {
        if ( inAppManager == null ) {
            MinevelLogger.e( "Failed to hide in-app campaigns since inAppManager is null." );
            return;
        }

        inAppManager.hideCampaigns();
    }

    public void handleRealtimeCampaign( JSONObject data ) {
        if ( inAppManager == null ) {
            MinevelLogger.e( "Failed to handle realtime campaign since inAppManager is null." );
            return;
        }

        inAppManager.handleRealtime( data );
    }

    public void displayCampaignAsync( Activity activity, JSONObject data ) {
        // Display work runs on the shared four-thread pool, so the caller returns at once.
        executor.execute( new CampaignDisplayTask( this, data, activity ) );
    }

    /**
     * A new provider is built on each call. With no context a fresh default config is returned,
     * and setDataTrackingConfig then saves nothing.
     */
    public DataTrackingConfig getDataTrackingConfig() {
        if ( contextRef.get() != null ) {
            return new DataTrackingConfigProvider( contextRef.get(), dataCollector ).load();
        } else {
            return new DataTrackingConfig();
        }
    }

    public void setDataTrackingConfig( DataTrackingConfig config ) {
        if ( contextRef.get() != null ) {
            new DataTrackingConfigProvider(
                    contextRef.get(),
                    dataCollector ).save( config );
        }
    }

    public void fetchInbox( AsyncResult<Void> complete ) {
        Context context = contextRef.get();
        // With no context the completion callback is never called.
        if ( context != null ) {
            AiqInbox.fetchInboxMessages( context, complete );
        }
    }

    /**
     * Setting a listener delivers at once any click that arrived while none was set, then clears
     * it.
     */
    public void setNotificationListener( NotificationListener notificationListener ) {
        MinevelLogger.d( "set notification listener" );

        this.notificationListener = notificationListener;

        if ( pendingNotification != null ) {
            notifyNotificationClicked( pendingNotification );
            pendingNotification = null;
        }
    }

    private NotificationListener notificationListener = null;
    /**
     * Holds only the latest undelivered click; a second click before a listener is set replaces
     * the first.
     */
    private JSONObject pendingNotification = null;

    /**
     * With no listener the payload is kept for setNotificationListener. Otherwise the SDK keys in
     * TrackingParams.qgParams are removed from the key-value pairs before onClicked, and an
     * unparsable payload or a listener error is logged instead of thrown.
     */
    protected void notifyNotificationClicked( JSONObject payload ) {
        if ( notificationListener == null ) {
            MinevelLogger.d( "notify notification clicked but listener not set" );
            pendingNotification = payload;
        } else {
            try {
                MinevelLogger.d( "notify notification clicked" );
                Notification notification = Notification.from( payload );

                // remove sdk internal data
                Map<String, String> params = notification.getKeyValuePairs();
                if (params != null) {
                    for ( String key : TrackingParams.qgParams ) {
                        params.remove( key );
                    }
                }

                notificationListener.onClicked( notification );
            } catch (Throwable e) {
                MinevelLogger.e( e, "Invalid notification payload: %s", payload );
            }
        }
    }
}
