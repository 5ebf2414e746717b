/*
 * Gathers the SDK's shared key strings, event names, notification channel ids and names, job ids,
 * numeric defaults and parameter-name lists as static constants, so code that writes and reads the
 * same keys or events uses identical spellings. Apart from DEEP_LINK_ATTRIBUTION_ADS_PARAMS, which
 * is built once when the class loads, every value is a literal.
 */
package com.minevel.aiqua.sdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Constants {

    public static final int CONSTANT_NOTIFICATION_ID = 281739;
    public static final String AIQ_DEFAULT_SENDER_ID = "YOUR_FCM_SENDER_ID";

    static final String NOTIFICATION_LIST="notificationList";
    static final String CAMPAIGN_IDENTIFIER="campaignIdentifier";

    public static final String DISPLAY_CORRESPONDING_FRAME = "displayCorrespondingFrame";

    public static final String TYPE = "type";

    /**
     * Three different id keys exist: notificationId here, and androidNotificationId and
     * AiqAndroidNotificationId further down; they are distinct strings and cannot stand in for
     * each other.
     */
    public static final String NOTIFICATION_ID =
        "notificationId";
    public static final String RAW_DATA = "rawData";
    public static final String URL = "url";

    public static final String GCM_ID = "gcmId";
    public static final String ATTRIBUTION_WINDOW = "attributionWindow";
    /**
     * Default for ATTRIBUTION_WINDOW; DEFAULT_CLICK_ATTRIBUTION_WINDOW below is 86400, which is 24
     * times this value, and both are long.
     */
    public static final long DEFAULT_ATTRIBUTION_WINDOW =
        3600;
    static final String LAST_NOTIFICATION = "lastNotification"; // 用來存 qg payload
    public static final String LAST_GET_USER_DETAILS_TIME =
        "lastGetUserDetailsTime"; // 會存最後取得user details的時間
    public static final String DISPLAY_TIME = "displayTime";
    public static final String LAST_CLICK_NOTIFICATION = "lastClickNotification"; // 會存user點擊notification的時間
    public static final String CLICK_ATTRIBUTION_WINDOW = "clickAttributionWindow";
    public static final String FIRST_LAUNCH_TIME = "firstLaunchTime";
    /**
     * Default that goes with CLICK_ATTRIBUTION_WINDOW, kept separate from
     * DEFAULT_ATTRIBUTION_WINDOW.
     */
    public static final long DEFAULT_CLICK_ATTRIBUTION_WINDOW = 86400;
    public static final String UUID = "uuid";
    public static final String USER_DETAILS = "user_details"; // 由 server 傳過來的任何 user details
    public static final String LAST_APP_LAUNCHED_TIME = "last_app_launched_time";

    static final String AID = "aid"; // android id
    public static final String AAID = "aaid"; // google advertising id

    /**
     * The stored key is the short string rno, not the field name.
     */
    static final String RUN_NUMBER = "rno";

    /**
     * These event names are mostly snake_case, but ACTION_CLICKED is camelCase and QG_IN_APP is a
     * single lowercase word, so match the exact strings rather than a naming pattern.
     */
    public static final String GET_USER_DETAILS = "get_user_details";
    public static final String NOTIFICATION_BROWSED = "notification_browsed";
    public static final String NOTIFICATION_CLICKED = "notification_clicked";
    public static final String NOTIFICATION_DELETED = "notification_deleted";
    public static final String ACTION_CLICKED = "actionClicked";
    public static final String QG_IN_APP = "qginapp";

    public static final String APP_ID = "appId";

    public static final String USER_ID = "userId";
    public static final String QG_PAYLOAD = "qgPayload";
    public static final String DEVICE = "device";
    public static final String PROFILE = "profiles";
    public static final String EVENTS = "events";
    public static final String QGTS = "qgts";

    public static final String SOURCE_QG = "QG";

    /**
     * These two event names carry the aiq_ prefix, unlike the qg_inapp_ names further down.
     */
    static final String EVENT_AIQ_NOTIFICATION_BLOCKED = "aiq_notification_blocked";
    static final String EVENT_IMMEDIATE_CAMPAIGN = "aiq_immediate_campaign";

    static final String SDK_SUB_TYPE = "aiq_sdk_sub_type";
    static final String SDK_SUB_VERSION = "aiq_sdk_sub_version";

    static final String APP_STANDBY_BUCKET = "app_standby_bucket";


    /**
     * All in-app event names here start with qg_inapp_ except EVENT_INAPP_CONTROL_GROUP_RECEIVED,
     * which is aiq_cg_received, so a prefix test on qg_inapp_ would miss it.
     */
    public static final String EVENT_INAPP_CLICKED = "qg_inapp_clicked";
    public static final String EVENT_INAPP_DISPLAYED = "qg_inapp_displayed";
    public static final String EVENT_INAPP_CONTROL_GROUP_RECEIVED = "aiq_cg_received";
    public static final String EVENT_INAPP_TOGGLED = "qg_inapp_toggled";
    public static final String EVENT_INAPP_CLOSED = "qg_inapp_closed";
    public static final String EVENT_INAPP_LEAD_GEN = "qg_inapp_lead_gen";
    public static final String EVENT_INAPP_FAILED = "qg_inapp_failed";

    /**
     * Channel ids are short codes (po and pho here, oau and tm below) that go with the
     * display-name constants listed next to them.
     */
    public static final String CHANNEL_PERSONALIZED_OFFERS_ID = "po";
    public static final String CHANNEL_PERSONALIZED_HEADSUP_OFFERS_ID = "pho";
    public static final String CUSTOM_SOUND_CHANNEL_PREFIX = "AIQUA_";
    public static final String CHANNEL_PERSONALIZED_OFFERS_NAME = "Your Personalized Offers";
    public static final String CHANNEL_PERSONALIZED_HEADSUP_OFFERS_NAME = "Your Personalized Heads Up Offers";


    static final String PUSH_NOTIFICATION_STORAGE_ENABLED = "pushNotificationStorageEnabled";
    /**
     * DEFAULT_MAX_NUM_STORED_NOTIFICATIONS (20) is the default for this key and is separate from
     * MAX_NUM_STORED_TUPLE (10) below.
     */
    static final String MAX_NUM_STORED_NOTIFICATIONS = "maxNumStoredNotifications";
    static final long DEFAULT_MAX_NUM_STORED_NOTIFICATIONS = 20;

    /**
     * Two key names grouped as internal ones; they are held in an array, so a lookup scans the
     * entries in order.
     */
    static final String KEY_VALUE_PAIRS_INTERNAL_KEYS[] = {
            "qgHint", "qgNumDigits"
    };

    static final String
            CHANNEL_TRANSACTIONAL_MESSAGES_NAME = "Transactional Messages";

    /**
     * Of the four channel constants in this group, only this display name is public.
     */
    public static final String
            CHANNEL_OFFERS_AND_UPDATES_NAME = "Offers and Updates";

    static final String
            CHANNEL_OFFERS_AND_UPDATES_ID = "oau";

    static final String
            CHANNEL_TRANSACTIONAL_MESSAGES_ID = "tm";

    /**
     * The first-launch and regular launch events are separate names.
     */
    static final String EVENT_APP_LAUNCHED = "app_launched";
    static final String EVENT_FIRST_APP_LAUNCHED = "first_app_launched";


    static final String EVENT_NOTIFICATION_RECEIVED = "notification_received";
    static final String EVENT_NOTIFICATION_DISPLAYED = "notification_displayed";
    static final String EVENT_PUSH_BOOSTER_NOTIFICATION_RECEIVED = "aiq_pb_received";
    static final int MAX_NUM_STORED_TUPLE=10;

    public static final String SCREEN_TYPES="screen_types";


    static final String ANDROID_NOTIFICATION_ID = "androidNotificationId";
    static final String ANDROID_NOTIFICATION_CHANNEL_ID = "androidNotificationChannelId";
    static final String AIQ_ANDROID_NOTIFICATION_ID = "AiqAndroidNotificationId";




  static final String QG_NOTIFICATION_DISMISSED = "qg_notification_dismissed";
  static final String PUSH_SOURCE_KEY = "aiq_push_source_key";
  static final String SOURCE_PUSH_BOOSTER = "aiq_source_push_booster";
  static final String SOURCE_PUSH_FCM = "aiq_source_fcm";


    static final String DRIP_NOTIFICATION_SHOWN="drip_notification_shown";
    /**
     * The short strings dp, dpm and pn are the actual keys to match, not the field names.
     */
    static final String DRIP_PUSH="dp";
    static final String DRIP_PUSH_MESSAGE="dpm";
    static final String PROCESS_NOTIFY="pn";
    static final String DEEP_LINK="deepLink";
    static final String RESIZE_IMAGE="resize_image";

    /**
     * JOB_ID and SILENT_PUSH_JOB_ID are consecutive numbers, distinct from each other and from
     * CONSTANT_NOTIFICATION_ID.
     */
    static final int JOB_ID=73635609;
    static final int SILENT_PUSH_JOB_ID=73635610;


    // 以下是自訂義Event
    public static final String EVENT_DEEP_LINK = "aiq_deep_link_redirected";


    /**
     * The key string is the same as the constant name and is upper case, unlike the other keys.
     */
    public static final String AIQP_CONFIG = "AIQP_CONFIG";

    static final String SENDER_ID = "senderId";

    static final String AIQ_RECOMMENDATION_CLICKED = "recommendation_clicked";
    static final String AIQ_RECOMMENDATION_IMPRESSION = "recommendation_impression";

    static final String NOTIFICATION_ENABLED = "aiq_push_enabled";

    // line tracking client side definition
    static final String KEY_QUERY_LINE_USER_ID = "_lnuid";
    /**
     * The query-side keys and the profile keys below differ for user id, channel id and LINE
     * not-follower, while KEY_QUERY_QG_NOT_FOLLOWER and PROFILE_QG_NOT_FOLLOWER share the string
     * qg_not_follower.
     */
    static final String KEY_QUERY_LINE_CHANNEL_ID = "_lnchid";
    static final String KEY_QUERY_LINE_NOT_FOLLOWER = "aiq_id_line_not_follower";
    static final String KEY_QUERY_QG_NOT_FOLLOWER = "qg_not_follower";
    static final String KEY_QUERY_LINE_AIQUA_ATTR = "aiqua_attr";

    static final String PROFILE_LINE_USER_ID = "line_uid";
    static final String PROFILE_LINE_CHANNEL_ID = "line_channel_id";
    static final String PROFILE_LINE_NOT_FOLLOWER = "line_not_follower";
    static final String PROFILE_QG_NOT_FOLLOWER = "qg_not_follower";


    /**
     * Three push type names listed as unsupported, held in an array rather than a set.
     */
    static final String UNSUPPORTED_PUSH_TYPES[] = {
            "dynamic", "gif","internalGif"
    };

    // DeepLink atrribution
    public static final String[] LINE_TRACK_UTM_PARAMS = {
            "utm_source",
            "utm_medium",
            "utm_campaign",
            "utm_term",
            "utm_content"
    };

    /**
     * Grouped as common, Minevel-specific and other UTM parameters. DEEP_LINK_ATTRIBUTION_PARAMS
     * shares utm_source, utm_campaign and asi with this list, but adds asi_timestamp and
     * attribution_window, which are not tracked here.
     */
    public static final String[] DEEP_LINK_TRACK_PARAMS = {
            // common parameter
            "utm_source",
            "utm_campaign",
            // Minevel specific parameter
            "asi",
            "utm_id",
            // other UTM parameters
            "utm_medium",
            "utm_term",
            "utm_content",
            "utm_source_platform",
            "utm_creative_format",
            "utm_marketing_tactic"
    };

    /**
     * The last three entries here are exactly the members of DEEP_LINK_ATTRIBUTION_ADS_PARAMS; the
     * first two are the only utm_ names in this list.
     */
    public static final String[] DEEP_LINK_ATTRIBUTION_PARAMS = {
            "utm_source",
            "utm_campaign",
            "asi",
            "asi_timestamp",
            "attribution_window"
    };

    /**
     * Built once when the class loads as a HashSet for membership tests, holding the non-utm_
     * attribution names asi, asi_timestamp and attribution_window.
     */
    public static final Set<String> DEEP_LINK_ATTRIBUTION_ADS_PARAMS = new HashSet<>(
            Arrays.asList("asi", "asi_timestamp", "attribution_window"));

    /**
     * Holds the same five utm_ names as LINE_TRACK_UTM_PARAMS in a different order (campaign
     * before medium, content before term); each of them also appears in DEEP_LINK_TRACK_PARAMS.
     */
    public static final String[] UNIVERSAL_ANALYTICS_LINK_TRACK_PARAMS = {
            "utm_source",
            "utm_campaign",
            "utm_medium",
            "utm_content",
            "utm_term"
    };

    /**
     * Names for location permission, provider and Play services states; these are plain strings,
     * not Android permission names.
     */
    static final String COARSE_LOCATION_PERMISSION = "access_coarse_location_permission";
    static final String FINE_LOCATION_PERMISSION = "access_fine_location_permission";
    static final String BACKGROUND_LOCATION_PERMISSION = "access_background_location_permission";
    static final String GPS_LOCATION_PROVIDER_ENABLED = "gps_location_provider_enabled";
    static final String NETWORK_LOCATION_PROVIDER_ENABLED = "network_location_provider_enabled";
    static final String PLAY_SERVICE_ENABLED = "play_service_enabled";
    /**
     * The screen-view event name, followed by the two flavor names production and staging.
     */
    public static final String EVENT_MOBILE_SCREEN_VIEWED="mobile_screen_viewed";
    public static final String FLAVOR_PRODUCTION = "production";
    public static final String FLAVOR_STAGING = "staging";

}
