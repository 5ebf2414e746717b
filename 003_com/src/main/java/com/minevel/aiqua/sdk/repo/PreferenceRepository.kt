/*
 * Wraps the SDK's persisted settings in typed Kotlin properties, whose getters and setters pass
 * one fixed key from the companion object, plus the supplied Context, to the Utility preference
 * helpers. Plain values have a default that is used when nothing is stored under their key. Config
 * objects and exception records are stored as JSON text and rebuilt on each read, either by their
 * own fromJSON or by JSONObject. Nothing is cached in the class, so every property access calls
 * Utility again.
 */
package com.minevel.aiqua.sdk.repo

import android.content.Context
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.remoteconfig.AiDealConfig
import com.minevel.aiqua.sdk.remoteconfig.Analytics
import com.minevel.aiqua.sdk.remoteconfig.DataCollector
import com.minevel.aiqua.sdk.remoteconfig.RmnConfig
import org.json.JSONObject

class PreferenceRepository(
    val context: Context
) {

    /**
     * The setter is private, so outside code can only change this through
     * markFirstAppLaunchMatched, and no member here writes false.
     */
    var firstAppLaunchMatched: Boolean
        get() = Utility.getPreferenceBoolean(
            context,
            FIRST_LAUNCH_IN_APP_MATCHED, false
        )
        private set(value) {
            Utility.setPreference(FIRST_LAUNCH_IN_APP_MATCHED, value, context)
        }

    /**
     * Stored under the key text userIdCreateTime and defaults to 0, so callers see 0 both when it
     * was never set and when 0 was written.
     */
    var minevelIdCreateTime: Long
        get() = Utility.getPreferenceLong(context, MINEVEL_ID_CREATE_TIME, 0L)
        set(value) {
            Utility.setPreference(MINEVEL_ID_CREATE_TIME, value, context)
        }

    var sdkType: String
        get() = Utility.getPreference(context, SDK_SUB_TYPE, "")
        set(value) {
            Utility.setPreference(SDK_SUB_TYPE, value, context)
        }

    var sdkVersion: String
        get() = Utility.getPreference(context, SDK_SUB_VERSION, "")
        set(value) {
            Utility.setPreference(SDK_SUB_VERSION, value, context)
        }


    /**
     * Each endpoint property defaults to null rather than an empty string, so callers must treat
     * an unset endpoint as null.
     */
    var deviceBackendEndpoint: String?
        get() = Utility.getPreference(context, KEY_DEVICE_BACKEND_ENDPOINT, null)
        set(value) {
            Utility.setPreference(KEY_DEVICE_BACKEND_ENDPOINT, value, context)
        }

    var recommendationEndpoint: String?
        get() = Utility.getPreference(context, KEY_RECOMMENDATION_ENDPOINT, null)
        set(value) {
            Utility.setPreference(KEY_RECOMMENDATION_ENDPOINT, value, context)
        }

    var userServerEndpoint: String?
        get() = Utility.getPreference(context, KEY_USER_ENDPOINT, null)
        set(value) {
            Utility.setPreference(KEY_USER_ENDPOINT, value, context)
        }
    var personalizationEndpoint: String?
        get() = Utility.getPreference(context, KEY_PERSONALIZATION_ENDPOINT, null)
        set(value) {
            Utility.setPreference(KEY_PERSONALIZATION_ENDPOINT, value, context)
        }

    var creativeStudioEndpoint: String?
        get() = Utility.getPreference(context, KEY_CREATIVE_STUDIO_ENDPOINT, null)
        set(value) {
            Utility.setPreference(KEY_CREATIVE_STUDIO_ENDPOINT, value, context)
        }

    /**
     * Profile and user details are kept as raw JSON text, and the "{}" default keeps an unset
     * value parseable as an empty JSON object.
     */
    var loggedProfile: String
        get() = Utility.getPreference(context, PROFILE_AS_STRING, "{}")
        set(value) {
            Utility.setPreference(PROFILE_AS_STRING, value, context)
        }

    var loggedUserDetails: String
        get() = Utility.getPreference(context, USER_DETAILS_AS_STRING, "{}")
        set(value) {
            Utility.setPreference(USER_DETAILS_AS_STRING, value, context)
        }

    /**
     * Stored under the key errors; an increment through this property is a read call followed by a
     * separate write call, not one step.
     */
    var dataCollectionErrorCount: Long
        get() = Utility.getPreferenceLong(context, DATA_COLLECTION_ERROR_COUNT, 0)
        set(value) {
            Utility.setPreference(DATA_COLLECTION_ERROR_COUNT, value, context)
        }

    var appId: String
        get() = Utility.getPreference(context, APP_ID, "")
        set(value) {
            Utility.setPreference(APP_ID, value, context)
        }

    var geofencingCapable: Boolean
        get() = Utility.getPreferenceBoolean(context, GEOFENCING_CAPABLE, false)
        set(value) {
            Utility.setPreference(GEOFENCING_CAPABLE, value, context)
        }

    var campaignIdentifier: String
        get() = Utility.getPreference(context, CAMPAIGN_IDENTIFIER, "")
        set(value) {
            Utility.setPreference(CAMPAIGN_IDENTIFIER, value, context)
        }

    var firstExitPush: String
        get() = Utility.getPreference(context, FIRST_EXIT_PUSH, "")
        set(value) {
            Utility.setPreference(FIRST_EXIT_PUSH, value, context)
        }

    /**
     * Unlike the other flags this defaults to true, so it reads true until something writes false.
     */
    var firstLaunch: Boolean
        get() = Utility.getPreferenceBoolean(context, FIRST_APP_LAUNCH, true)
        set(value) {
            Utility.setPreference(FIRST_APP_LAUNCH, value, context)
        }

    /**
     * Defaults to 0L when no launch time has been stored.
     */
    var appLaunchedTime: Long
        get() = Utility.getPreferenceLong(context, KEY_APP_LAUNCHED_TIME, 0L)
        set(value) {
            Utility.setPreference(KEY_APP_LAUNCHED_TIME, value, context)
        }

    var installReferrerUpdated: Boolean
        get() = Utility.getPreferenceBoolean(context, KEY_INSTALL_REFERRER_UPDATED, false)
        set(value) {
            Utility.setPreference(KEY_INSTALL_REFERRER_UPDATED, value, context)
        }

    var analytics: Analytics?
        get() {
            // Uses the overload without a default; a null result means nothing is stored, and the
            // getter returns null without calling Analytics.fromJSON.
            val preference = Utility.getPreference(context, ANALYTICS)
            return if (preference != null) {
                Analytics.fromJSON(preference)
            } else {
                null
            }
        }
        set(value) {
            // When value is null, value?.toJson() is null and Kotlin's nullable toString turns it
            // into the text "null", which is what gets stored.
            Utility.setPreference(ANALYTICS, value?.toJson().toString(), context)
        }

    var aiDealConfig: AiDealConfig?
        get() {
            val preference = Utility.getPreference(context, KEY_AIDEAL_CONFIG, null)
            return if (preference != null) {
                AiDealConfig.fromJSON(preference)
            } else {
                null
            }
        }
        set(value) {
            // Same null handling as analytics: a null config is stored as the text "null".
            Utility.setPreference(KEY_AIDEAL_CONFIG, value?.toJson().toString(), context)
        }

    var rmnConfig: RmnConfig?
        get() {
            val preference = Utility.getPreference(context, KEY_RMN_CONFIG, null)
            // Stored text "null" is not a JSON object, so RmnConfig.fromJSON catches the parse
            // failure and this getter returns null; malformed stored text ends the same way.
            return if (preference != null) {
                RmnConfig.fromJSON(preference)
            } else {
                null
            }
        }
        set(value) {
            Utility.setPreference(KEY_RMN_CONFIG, value?.toJson().toString(), context)
        }

    var rollbarUncaughtException: JSONObject?
        get() {
            val preference = Utility.getPreference(context, KEY_ROLLBAR_UNCAUGHT_EXCEPTION)
            return if (preference != null) {
                // The inner return exits the getter directly, so text that is not a JSON object
                // yields null instead of throwing.
                return try {
                    JSONObject(preference)
                } catch (t: Throwable) {
                    null
                }
            } else {
                null
            }
        }
        set(value) {
            // Unlike the config setters, a null here passes a real null rather than the text
            // "null" to setPreference.
            Utility.setPreference(KEY_ROLLBAR_UNCAUGHT_EXCEPTION, value?.toString(), context)
        }

    var airisUncaughtException: JSONObject?
        get() {
            val preference = Utility.getPreference(context, KEY_AIRIS_UNCAUGHT_EXCEPTION)
            return if (preference != null) {
                return try {
                    JSONObject(preference)
                } catch (t: Throwable) {
                    null
                }
            } else {
                null
            }
        }
        set(value) {
            Utility.setPreference(KEY_AIRIS_UNCAUGHT_EXCEPTION, value?.toString(), context)
        }

    var airisCrashCount: Int
        get() = Utility.getPreferenceInt(context, KEY_AIRIS_CRASH_COUNT, 0)
        set(value) {
            Utility.setPreference(KEY_AIRIS_CRASH_COUNT, value, context)
        }

    var dataCollector: DataCollector
        get() {
            val preference = Utility.getPreference(context, KEY_DATA_COLLECTOR, null)
            // Never returns null: missing or unparsable stored text falls back to a
            // default-constructed DataCollector, which is not written back.
            preference?.let {
                val dataCollector = DataCollector.fromJSON(preference)
                if (dataCollector != null) {
                    return dataCollector
                }
            }
            return DataCollector()
        }
        set(value) {
            // The type is non-null, so the stored text is always the object's JSON and never
            // "null".
            Utility.setPreference(KEY_DATA_COLLECTOR, value.toJson().toString(), context)
        }

    /**
     * Defaults to 50 records when no limit has been stored.
     */
    var inboxRecordsLimit: Int
        get() = Utility.getPreferenceInt(context, KEY_INBOX_RECORD_LIMIT, 50)
        set(value) {
            Utility.setPreference(KEY_INBOX_RECORD_LIMIT, value, context)
        }

    /**
     * Delegates entirely to Utility.clearPreference, so which keys are removed is decided there
     * and not by the keys listed below.
     */
    fun clear() {
        Utility.clearPreference(context)
    }

    fun markFirstAppLaunchMatched() {
        firstAppLaunchMatched = true
    }

    /**
     * These strings are the persisted key names; changing one makes its property read its default
     * instead of the data stored under the old name.
     */
    companion object {
        const val FIRST_LAUNCH_IN_APP_MATCHED = "firstLaunchInAppMatched"
        const val MINEVEL_ID_CREATE_TIME = "userIdCreateTime"
        const val SDK_SUB_TYPE = "aiq_sdk_sub_type"
        const val SDK_SUB_VERSION = "aiq_sdk_sub_version"
        const val PROFILE_AS_STRING = "profileAsString"
        const val USER_DETAILS_AS_STRING = "userDetailsAsString"
        const val DATA_COLLECTION_ERROR_COUNT = "errors"
        const val APP_ID = "appId"
        const val GEOFENCING_CAPABLE = "aiq_geofencing_capable"
        const val FIRST_EXIT_PUSH = "fep"
        const val FIRST_APP_LAUNCH = "fal"
        const val CAMPAIGN_IDENTIFIER = "campaignIdentifier"
        const val ANALYTICS = "analytics"
        const val KEY_APP_LAUNCHED_TIME = "app_launched_time"
        const val KEY_INSTALL_REFERRER_UPDATED = "install_referrer_updated"
        const val KEY_DEVICE_BACKEND_ENDPOINT = "dback_endpoint"
        const val KEY_RECOMMENDATION_ENDPOINT = "recommendation_endpoint"
        const val KEY_USER_ENDPOINT = "user_endpoint"
        const val KEY_PERSONALIZATION_ENDPOINT = "personalization_endpoint"
        const val KEY_CREATIVE_STUDIO_ENDPOINT = "creative_studio_endpoint"
        const val KEY_AIDEAL_CONFIG = "aideal_config"
        const val KEY_RMN_CONFIG = "rmn_config"
        const val KEY_ROLLBAR_UNCAUGHT_EXCEPTION = "rollbar_uncaught_exception"
        const val KEY_AIRIS_UNCAUGHT_EXCEPTION = "airis_uncaught_exception"
        const val KEY_AIRIS_CRASH_COUNT = "airis_crash_count"
        const val KEY_DATA_COLLECTOR = "data_collector"
        const val KEY_INBOX_RECORD_LIMIT = "inbox_record_limit"
    }
}
