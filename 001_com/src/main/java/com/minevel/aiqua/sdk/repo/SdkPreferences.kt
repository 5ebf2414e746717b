/*
 * Persists SDK state in key-value preferences: each property's getter and setter map one fixed key
 * to SdkUtils.getPreference and SdkUtils.setPreference. Nothing is cached here, so every read goes
 * back to storage. Primitive and string values pass a default for when the key has no entry. The
 * remote-config and exception properties store JSON text and convert it on each access. Keys are
 * literals or private constants shared by each getter and setter pair, and clear hands the whole
 * reset to SdkUtils.clearPreferences.
 */
package com.minevel.aiqua.sdk.repo

import android.content.Context
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.remoteconfig.AIdealConfig
import com.minevel.aiqua.sdk.remoteconfig.AnalyticsConfig
import com.minevel.aiqua.sdk.remoteconfig.DataCollectorConfig
import com.minevel.aiqua.sdk.remoteconfig.RmnConfig
import org.json.JSONObject

/**
 * Holds only the Context that SdkUtils needs for every read and write; no value is kept in a field
 * between calls.
 */
internal class SdkPreferences(private val appContext: Context) {

    var isFirstLaunchInAppMatched: Boolean
        get() = SdkUtils.getPreference(appContext, "firstLaunchInAppMatched", false)
        /**
         * The private setter leaves markFirstLaunchInAppMatched as the only way to write this flag
         * from outside, and that method only ever stores true, so outside callers cannot turn it
         * back to false through this class.
         */
        private set(value) {
            SdkUtils.setPreference("firstLaunchInAppMatched", value, appContext)
        }

    fun markFirstLaunchInAppMatched() {
        isFirstLaunchInAppMatched = true
    }

    /**
     * The getter passes 0L as the default, so zero stands for a creation time that was never
     * stored.
     */
    var userIdCreateTime: Long
        get() = SdkUtils.getPreference(appContext, "userIdCreateTime", 0L)
        set(value) {
            SdkUtils.setPreference("userIdCreateTime", value, appContext)
        }

    var sdkSubType: String
        get() = SdkUtils.getPreference(appContext, SDK_SUB_TYPE, "")
        set(value) {
            SdkUtils.setPreference(SDK_SUB_TYPE, value, appContext)
        }

    var sdkSubVersion: String
        get() = SdkUtils.getPreference(appContext, SDK_SUB_VERSION, "")
        set(value) {
            SdkUtils.setPreference(SDK_SUB_VERSION, value, appContext)
        }

    /**
     * The five endpoint properties pass null rather than empty text as the default, so a missing
     * endpoint can be told apart from a stored one.
     */
    var dbackEndpoint: String?
        get() = SdkUtils.getPreference(appContext, DBACK_ENDPOINT, null)
        set(value) {
            SdkUtils.setPreference(DBACK_ENDPOINT, value, appContext)
        }

    var recommendationEndpoint: String?
        get() = SdkUtils.getPreference(appContext, RECOMMENDATION_ENDPOINT, null)
        set(value) {
            SdkUtils.setPreference(RECOMMENDATION_ENDPOINT, value, appContext)
        }

    var userEndpoint: String?
        get() = SdkUtils.getPreference(appContext, USER_ENDPOINT, null)
        set(value) {
            SdkUtils.setPreference(USER_ENDPOINT, value, appContext)
        }

    var personalizationEndpoint: String?
        get() = SdkUtils.getPreference(appContext, PERSONALIZATION_ENDPOINT, null)
        set(value) {
            SdkUtils.setPreference(PERSONALIZATION_ENDPOINT, value, appContext)
        }

    var creativeStudioEndpoint: String?
        get() = SdkUtils.getPreference(appContext, CREATIVE_STUDIO_ENDPOINT, null)
        set(value) {
            SdkUtils.setPreference(CREATIVE_STUDIO_ENDPOINT, value, appContext)
        }

    /**
     * The default "{}" lets readers parse the value straight into a JSONObject before anything was
     * stored; userDetailsAsString below does the same.
     */
    var profileAsString: String
        get() = SdkUtils.getPreference(appContext, "profileAsString", "{}")
        set(value) {
            SdkUtils.setPreference("profileAsString", value, appContext)
        }

    var userDetailsAsString: String
        get() = SdkUtils.getPreference(appContext, "userDetailsAsString", "{}")
        set(value) {
            SdkUtils.setPreference("userDetailsAsString", value, appContext)
        }

    var errors: Long
        get() = SdkUtils.getPreference(appContext, "errors", 0L)
        set(value) {
            SdkUtils.setPreference("errors", value, appContext)
        }

    /**
     * This class has no setter for this key, so it only reads it, and an unset key reads as empty
     * text.
     */
    val appId: String
        get() = SdkUtils.getPreference(appContext, "appId", "")

    var isAiqGeofencingCapable: Boolean
        get() = SdkUtils.getPreference(appContext, "aiq_geofencing_capable", false)
        set(value) {
            SdkUtils.setPreference("aiq_geofencing_capable", value, appContext)
        }

    val campaignIdentifier: String
        get() {
            return SdkUtils.getPreference(appContext, "campaignIdentifier", "")
        }

    var firstExitPush: String
        get() = SdkUtils.getPreference(appContext, "fep", "")
        set(value) {
            SdkUtils.setPreference("fep", value, appContext)
        }

    /**
     * Unlike the other flags, this one defaults to true, so a fresh install reads true until
     * something stores false.
     */
    var isFirstLaunch: Boolean
        get() = SdkUtils.getPreference(appContext, "fal", true)
        set(value) {
            SdkUtils.setPreference("fal", value, appContext)
        }

    var appLaunchedTime: Long
        get() = SdkUtils.getPreference(appContext, APP_LAUNCHED_TIME, 0L)
        set(value) {
            SdkUtils.setPreference(APP_LAUNCHED_TIME, value, appContext)
        }

    var isInstallReferrerUpdated: Boolean
        get() = SdkUtils.getPreference(appContext, "install_referrer_updated", false)
        set(value) {
            SdkUtils.setPreference("install_referrer_updated", value, appContext)
        }

    /**
     * The config is kept as its JSON text and rebuilt by fromJsonString on every get; a missing
     * key yields null without calling the parser. aIdealConfig and rmnConfig follow the same
     * pattern.
     */
    var analyticsConfig: AnalyticsConfig?
        get() {
            return SdkUtils.getPreference(appContext, "analytics")
                ?.let { s: String -> AnalyticsConfig.fromJsonString(s) }
        }
        set(value) {
            SdkUtils.setPreference("analytics", value?.toJson().toString(), appContext)
        }

    var aIdealConfig: AIdealConfig?
        get() = SdkUtils.getPreference(appContext, "aideal_config", null)
            ?.let { AIdealConfig.fromJsonString(it) }
        set(value) {
            SdkUtils.setPreference("aideal_config", value?.toJson().toString(), appContext)
        }

    var rmnConfig: RmnConfig?
        get() = SdkUtils.getPreference(appContext, "rmn_config", null)
            ?.let { RmnConfig.fromJsonString(it) }
        set(value) {
            SdkUtils.setPreference("rmn_config", value?.toJson().toString(), appContext)
        }

    /**
     * Any Throwable from parsing the stored text is caught and turned into null, so a corrupted
     * entry reads the same as an absent one; airisUncaughtException below works the same way.
     */
    var rollbarUncaughtException: JSONObject?
        get() = SdkUtils.getPreference(appContext, "rollbar_uncaught_exception")?.let {
            try {
                JSONObject(it)
            } catch (_: Throwable) {
                null
            }
        }
        set(value) {
            SdkUtils.setPreference("rollbar_uncaught_exception", value?.toString(), appContext)
        }

    var airisUncaughtException: JSONObject?
        get() = SdkUtils.getPreference(appContext, "airis_uncaught_exception")?.let {
            try {
                JSONObject(it)
            } catch (_: Throwable) {
                null
            }
        }
        set(value) {
            SdkUtils.setPreference("airis_uncaught_exception", value?.toString(), appContext)
        }

    var airisCrashCount: Int
        get() = SdkUtils.getPreference(appContext, "airis_crash_count", 0)
        set(value) {
            SdkUtils.setPreference("airis_crash_count", value, appContext)
        }

    /**
     * Unlike the other configs this one is non-null: with no stored entry the getter builds a
     * default DataCollectorConfig(). That default is not written back, so each such read creates a
     * new instance.
     */
    var dataCollectorConfig: DataCollectorConfig
        get() = SdkUtils.getPreference(appContext, "data_collector", null)
            ?.let { DataCollectorConfig.fromJsonString(it) }
            ?: DataCollectorConfig()
        set(value) {
            SdkUtils.setPreference("data_collector", value.toJson().toString(), appContext)
        }

    var inboxRecordLimit: Int
        get() = SdkUtils.getPreference(appContext, "inbox_record_limit", 50)
        set(value) {
            SdkUtils.setPreference("inbox_record_limit", value, appContext)
        }

    fun clear() {
        SdkUtils.clearPreferences(appContext)
    }

    /**
     * Each constant is the storage key for both halves of its property; renaming one leaves data
     * saved under the old key unread.
     */
    companion object {
        private const val SDK_SUB_TYPE = "aiq_sdk_sub_type"
        private const val SDK_SUB_VERSION = "aiq_sdk_sub_version"
        private const val DBACK_ENDPOINT = "dback_endpoint"
        private const val RECOMMENDATION_ENDPOINT = "recommendation_endpoint"
        private const val USER_ENDPOINT = "user_endpoint"
        private const val PERSONALIZATION_ENDPOINT = "personalization_endpoint"
        private const val CREATIVE_STUDIO_ENDPOINT = "creative_studio_endpoint"
        private const val APP_LAUNCHED_TIME = "app_launched_time"
    }
}
