/*
 * Persists SDK settings and cached remote-config sections as key/value preferences for the given
 * Context, with one property per key. Each getter reads through PreferenceUtils on every access
 * and each setter writes straight back, so the object holds no copy of any value. Plain values
 * return a fixed default while their key is absent. Config objects are stored as JSON text and
 * rebuilt through their parsers on each read.
 */
package com.minevel.aiqua.sdk.repo

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.minevel.aiqua.sdk.PreferenceUtils.clearPreferences
import com.minevel.aiqua.sdk.PreferenceUtils.getBooleanPreference
import com.minevel.aiqua.sdk.PreferenceUtils.getIntPreference
import com.minevel.aiqua.sdk.PreferenceUtils.getLongPreference
import com.minevel.aiqua.sdk.PreferenceUtils.getPreference
import com.minevel.aiqua.sdk.PreferenceUtils.getStringPreference
import com.minevel.aiqua.sdk.PreferenceUtils.setBooleanPreference
import com.minevel.aiqua.sdk.PreferenceUtils.setIntPreference
import com.minevel.aiqua.sdk.PreferenceUtils.setLongPreference
import com.minevel.aiqua.sdk.PreferenceUtils.setStringPreference
import com.minevel.aiqua.sdk.remoteconfig.AiDealConfig
import com.minevel.aiqua.sdk.remoteconfig.Analytics
import com.minevel.aiqua.sdk.remoteconfig.DataCollector
import com.minevel.aiqua.sdk.remoteconfig.EventStorage
import com.minevel.aiqua.sdk.remoteconfig.RecommendationConfig
import com.minevel.aiqua.sdk.remoteconfig.RmnConfig
import com.minevel.common.remoteconfig.GeofenceConfig
import org.json.JSONObject

class PreferenceStore(private val context: Context) {
    /**
     * Keys marked VisibleForTesting are public so tests can read or seed them directly; the rest
     * are private to this class.
     */
    companion object {
        @VisibleForTesting
        const val KEY_FIRST_LAUNCH_IN_APP_MATCHED = "firstLaunchInAppMatched"
        private const val KEY_USER_ID_CREATE_TIME = "userIdCreateTime"
        private const val KEY_DBACK_ENDPOINT = "dback_endpoint"
        private const val KEY_RECOMMENDATION_ENDPOINT = "recommendation_endpoint"
        private const val KEY_USER_ENDPOINT = "user_endpoint"
        private const val KEY_CREATIVE_STUDIO_ENDPOINT = "creative_studio_endpoint"
        @VisibleForTesting
        const val KEY_PROFILE_AS_STRING = "profileAsString"
        @VisibleForTesting
        const val KEY_USER_DETAILS_AS_STRING = "userDetailsAsString"
        @VisibleForTesting
        const val KEY_ERRORS = "errors"
        @VisibleForTesting
        const val KEY_APP_ID = "appId"
        @VisibleForTesting
        const val KEY_AIQ_GEOFENCING_CAPABLE = "aiq_geofencing_capable"
        @VisibleForTesting
        const val KEY_CAMPAIGN_IDENTIFIER = "campaignIdentifier"
        private const val KEY_FIRST_EXIT_PUSH = "fep"
        private const val KEY_FIRST_APP_LAUNCH = "fal"
        @VisibleForTesting
        const val KEY_APP_LAUNCHED_TIME = "app_launched_time"
        @VisibleForTesting
        const val KEY_INSTALL_REFERRER_UPDATED = "install_referrer_updated"
        @VisibleForTesting
        const val KEY_ANALYTICS = "analytics"
        private const val KEY_AIDEAL_CONFIG = "aideal_config"
        private const val KEY_RMN_CONFIG = "rmn_config"
        private const val KEY_ROLLBAR_UNCAUGHT_EXCEPTION = "rollbar_uncaught_exception"
        private const val KEY_AIRIS_UNCAUGHT_EXCEPTION = "airis_uncaught_exception"
        private const val KEY_AIRIS_CRASH_COUNT = "airis_crash_count"
        private const val KEY_DATA_COLLECTOR = "data_collector"
        private const val KEY_INBOX_RECORD_LIMIT = "inbox_record_limit"
        private const val KEY_EVENT_STORAGE = "event_storage"
        private const val KEY_RECOMMENDATION_CONFIG = "recommendation_config"
        private const val KEY_GEOFENCE = "geofence"
    }

    /**
     * The setter is private, so outside code can only set this flag to true, through
     * markFirstLaunchInAppMatched.
     */
    var firstLaunchInAppMatched: Boolean
        get() = getBooleanPreference(context, KEY_FIRST_LAUNCH_IN_APP_MATCHED, false)
        private set(value) {
            setBooleanPreference(KEY_FIRST_LAUNCH_IN_APP_MATCHED, value, context)
        }

    /**
     * Reads 0 until a time has been written.
     */
    var userIdCreateTime: Long
        get() = getLongPreference(context, KEY_USER_ID_CREATE_TIME, 0L)
        set(value) {
            setLongPreference(KEY_USER_ID_CREATE_TIME, value, context)
        }

    /**
     * Reads null until written. The four endpoint properties share this pattern and differ only in
     * their key.
     */
    var dbackEndpoint: String?
        get() = getPreference(context, KEY_DBACK_ENDPOINT, null)
        set(value) {
            setStringPreference(KEY_DBACK_ENDPOINT, value, context)
        }

    var recommendationEndpoint: String?
        get() = getPreference(context, KEY_RECOMMENDATION_ENDPOINT, null)
        set(value) {
            setStringPreference(KEY_RECOMMENDATION_ENDPOINT, value, context)
        }

    var userEndpoint: String?
        get() = getPreference(context, KEY_USER_ENDPOINT, null)
        set(value) {
            setStringPreference(KEY_USER_ENDPOINT, value, context)
        }

    var creativeStudioEndpoint: String?
        get() = getPreference(context, KEY_CREATIVE_STUDIO_ENDPOINT, null)
        set(value) {
            setStringPreference(KEY_CREATIVE_STUDIO_ENDPOINT, value, context)
        }

    /**
     * Defaults to "{}", so a caller that parses it as a JSON object gets an empty object rather
     * than an error when nothing is stored.
     */
    var profileAsString: String
        get() = getPreference(context, KEY_PROFILE_AS_STRING, "{}")
        set(value) {
            setStringPreference(KEY_PROFILE_AS_STRING, value, context)
        }

    var userDetailsAsString: String
        get() = getPreference(context, KEY_USER_DETAILS_AS_STRING, "{}")
        set(value) {
            setStringPreference(KEY_USER_DETAILS_AS_STRING, value, context)
        }

    /**
     * A stored count that reads 0 until first written.
     */
    var errors: Long
        get() = getLongPreference(context, KEY_ERRORS, 0L)
        set(value) {
            setLongPreference(KEY_ERRORS, value, context)
        }

    /**
     * Read-only in this class; returns "" while the key is absent, as campaignIdentifier does
     * below.
     */
    val appId: String
        get() = getPreference(context, KEY_APP_ID, "")

    var aiqGeofencingCapable: Boolean
        get() = getBooleanPreference(context, KEY_AIQ_GEOFENCING_CAPABLE, false)
        set(value) {
            setBooleanPreference(KEY_AIQ_GEOFENCING_CAPABLE, value, context)
        }

    val campaignIdentifier: String
        get() = getPreference(context, KEY_CAMPAIGN_IDENTIFIER, "")

    var firstExitPush: String
        get() = getPreference(context, KEY_FIRST_EXIT_PUSH, "")
        set(value) {
            setStringPreference(KEY_FIRST_EXIT_PUSH, value, context)
        }

    /**
     * Defaults to true, unlike the other flags, so a store that has never been written reports a
     * first launch.
     */
    var firstAppLaunch: Boolean
        get() = getBooleanPreference(context, KEY_FIRST_APP_LAUNCH, true)
        set(value) {
            setBooleanPreference(KEY_FIRST_APP_LAUNCH, value, context)
        }

    var appLaunchedTime: Long
        get() = getLongPreference(context, KEY_APP_LAUNCHED_TIME, 0L)
        set(value) {
            setLongPreference(KEY_APP_LAUNCHED_TIME, value, context)
        }

    var installReferrerUpdated: Boolean
        get() = getBooleanPreference(context, KEY_INSTALL_REFERRER_UPDATED, false)
        set(value) {
            setBooleanPreference(KEY_INSTALL_REFERRER_UPDATED, value, context)
        }

    // A null config is stored as the string "null"
    var analytics: Analytics?
        get() = getStringPreference(context, KEY_ANALYTICS)?.let { Analytics.parser.parse(it) }
        set(value) {
            setStringPreference(KEY_ANALYTICS, value?.toJson2().toString(), context)
        }

    /**
     * Like analytics, a null value is written as the text "null", because toString is applied
     * after the safe call.
     */
    var aidealConfig: AiDealConfig?
        get() = getPreference(context, KEY_AIDEAL_CONFIG, null)?.let {
            AiDealConfig.parser.parse(it)
        }
        set(value) {
            setStringPreference(KEY_AIDEAL_CONFIG, value?.toJson().toString(), context)
        }

    /**
     * A stored "null" reaches RmnConfig.parse, whose JSONObject constructor throws on it, so the
     * getter returns null again. A stored RmnConfig with a null api reads back with api as "".
     */
    var rmnConfig: RmnConfig?
        get() = getPreference(context, KEY_RMN_CONFIG, null)?.let {
            RmnConfig.parse(it)
        }
        set(value) {
            setStringPreference(KEY_RMN_CONFIG, value?.toJson().toString(), context)
        }

    /**
     * Stored text that is not a JSON object makes the getter return null instead of throwing;
     * airisUncaughtException behaves the same way.
     */
    var rollbarUncaughtException: JSONObject?
        get() = getStringPreference(context, KEY_ROLLBAR_UNCAUGHT_EXCEPTION)?.let {
            try { JSONObject(it) } catch (e: Throwable) { null }
        }
        set(value) {
            setStringPreference(KEY_ROLLBAR_UNCAUGHT_EXCEPTION, value?.toString(), context)
        }

    var airisUncaughtException: JSONObject?
        get() = getStringPreference(context, KEY_AIRIS_UNCAUGHT_EXCEPTION)?.let {
            try { JSONObject(it) } catch (e: Throwable) { null }
        }
        set(value) {
            setStringPreference(KEY_AIRIS_UNCAUGHT_EXCEPTION, value?.toString(), context)
        }

    /**
     * A plain Int counter that reads 0 until written. The getter and setter are separate
     * preference calls.
     */
    var airisCrashCount: Int
        get() = getIntPreference(context, KEY_AIRIS_CRASH_COUNT, 0)
        set(value) {
            setIntPreference(KEY_AIRIS_CRASH_COUNT, value, context)
        }

    /**
     * Never null: a missing key and a parser that returns null both fall back to a default
     * DataCollector(), and the setter always stores a JSON string.
     */
    var dataCollector: DataCollector
        get() = getPreference(context, KEY_DATA_COLLECTOR, null)?.let {
            DataCollector.parser.parse(it)
        } ?: DataCollector()
        set(value) {
            setStringPreference(KEY_DATA_COLLECTOR, value.toJson().toString(), context)
        }

    /**
     * Reads 50 while no limit has been stored.
     */
    var inboxRecordLimit: Int
        get() = getIntPreference(context, KEY_INBOX_RECORD_LIMIT, 50)
        set(value) {
            setIntPreference(KEY_INBOX_RECORD_LIMIT, value, context)
        }

    var eventStorage: EventStorage?
        get() = getPreference(context, KEY_EVENT_STORAGE, null)?.let {
            EventStorage.parser.parse(it)
        }
        set(value) {
            // Here and in the next two properties, the second safe call makes a null value reach
            // setStringPreference as null rather than as the text "null", unlike analytics,
            // aidealConfig and rmnConfig.
            setStringPreference(KEY_EVENT_STORAGE, value?.toJson()?.toString(), context)
        }

    var recommendationConfig: RecommendationConfig?
        get() = getPreference(context, KEY_RECOMMENDATION_CONFIG, null)?.let {
            RecommendationConfig.parser.parse(it)
        }
        set(value) {
            setStringPreference(KEY_RECOMMENDATION_CONFIG, value?.toJson()?.toString(), context)
        }

    /**
     * Stored with toJson and read back through GeofenceConfig.fromJSON from
     * com.minevel.common.remoteconfig, not through a parser object.
     */
    var geofence: GeofenceConfig?
        get() = getPreference(context, KEY_GEOFENCE, null)?.let {
            GeofenceConfig.fromJSON(it)
        }
        set(value) {
            setStringPreference(KEY_GEOFENCE, value?.toJson()?.toString(), context)
        }

    /**
     * Delegates entirely to PreferenceUtils.clearPreferences. Any key that ends up absent reads
     * back as its default, for example firstAppLaunch as true and inboxRecordLimit as 50.
     */
    fun clearAll() {
        clearPreferences(context)
    }

    fun markFirstLaunchInAppMatched() {
        firstLaunchInAppMatched = true
    }
}
