/*
 * Exposes a singleton API object and static entry points that pass user profile values,
 * attribution parameters, events, recommendation requests, push payloads, inbox queries and
 * tracking settings on to com.minevel.sdk.Minevel, its aiqua component, or a Coordinator from
 * Coordinator.getInstance. The companion object builds the string options map for
 * Minevel.initialize, and one overload first compares a supplied sender ID with Firebase's. The
 * companion also creates the one QG lazily and keeps it in a volatile field. Creating that
 * instance sets up push and initializes the Coordinator before the object is published to other
 * callers. Recommendation callbacks are adapted to the Completion and CompletionHandler shapes,
 * with errors turned into an empty array or null. The data tracking config is copied field by
 * field between this package's type and Minevel's.
 */
package com.syleza.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.webkit.WebView

import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.TrackUtil
import com.minevel.common.MinevelLogger
import com.minevel.internal.MinevelSdk
import com.minevel.internal.aiqua.AiquaSdk
import com.minevel.internal.aiqua.EmptyAiquaSdk
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.syleza.api.InstanceAPI
import com.syleza.api.InternalInstanceAPI
import com.syleza.api.InternalStaticAPI
import com.syleza.api.StaticAPI

import kotlin.ReplaceWith

import org.json.JSONArray
import org.json.JSONObject

/**
 * Public facade for the SDK. Almost every call is forwarded to com.minevel.sdk.Minevel, and a few
 * legacy paths go through Coordinator. Instances come only from getInstance, because the
 * constructor is private.
 */
class QG private constructor(context: Context) : InstanceAPI, InternalInstanceAPI {
    /**
     * Looked up with the application context, because getInstance passes
     * context.applicationContext to the constructor; any instance returned by getInstance has
     * already had coordinator.initialize called on this object.
     */
    private val coordinator: Coordinator = Coordinator.getInstance(context)

    /**
     * Each profile setter passes its value straight through, and a null is forwarded unchanged, so
     * whether a null clears or is ignored is up to Minevel.
     */
    override fun setName(name: String?) {
        com.minevel.sdk.Minevel.setName(name)
    }

    override fun setFirstName(firstName: String?) {
        com.minevel.sdk.Minevel.setFirstName(firstName)
    }

    override fun setLastName(lastName: String?) {
        com.minevel.sdk.Minevel.setLastName(lastName)
    }

    override fun setCity(city: String?) {
        com.minevel.sdk.Minevel.setCity(city)
    }

    override fun setEmail(email: String?) {
        com.minevel.sdk.Minevel.setEmail(email)
    }

    /**
     * Day, month and year of birth are forwarded as separate Ints with no range check here, so a
     * month of 0 or 13 reaches Minevel as given.
     */
    override fun setDayOfBirth(day: Int) {
        com.minevel.sdk.Minevel.setDayOfBirth(day)
    }

    override fun setMonthOfBirth(month: Int) {
        com.minevel.sdk.Minevel.setMonthOfBirth(month)
    }

    override fun setYearOfBirth(year: Int) {
        com.minevel.sdk.Minevel.setYearOfBirth(year)
    }

    override fun setPhoneNumber(phoneNo: String?) {
        com.minevel.sdk.Minevel.setPhoneNumber(phoneNo)
    }

    override fun setUserId(userId: String?) {
        com.minevel.sdk.Minevel.setUserId(userId)
    }

    @Deprecated(
        message = "this method is deprecated " +
            "<br/>\n" +
            "           AIQUA no longer supports Google Analytics related APIs"
    )
    override fun enableGATrackingWithGAID(gaTrackerId: String) { }

    /**
     * The five UTM setters map one to one onto Minevel's, and none of them trims or validates the
     * string.
     */
    override fun setUtmSource(utmSource: String?) {
        com.minevel.sdk.Minevel.setUtmSource(utmSource)
    }

    override fun setUtmMedium(utmMedium: String?) {
        com.minevel.sdk.Minevel.setUtmMedium(utmMedium)
    }

    override fun setUtmTerm(utmTerm: String?) {
        com.minevel.sdk.Minevel.setUtmTerm(utmTerm)
    }

    override fun setUtmContent(utmContent: String?) {
        com.minevel.sdk.Minevel.setUtmContent(utmContent)
    }

    override fun setUtmCampaign(utmCampaign: String?) {
        com.minevel.sdk.Minevel.setUtmCampaign(utmCampaign)
    }

    /**
     * Both windows are in seconds and pass through as Long without conversion; for example a
     * one-day window is 86400.
     */
    override fun setAttributionWindow(seconds: Long) {
        com.minevel.sdk.Minevel.setAttributionWindow(seconds)
    }

    override fun setClickAttributionWindow(seconds: Long) {
        com.minevel.sdk.Minevel.setClickAttributionWindow(seconds)
    }

    @Deprecated(
        message = "reason this method is deprecated " +
            "<br/>\n           Contact your CSM to enable the feature"
    )
    override fun enablePushBooster() { }

    /**
     * The logEvent overloads differ only in which optional pieces they carry, and each calls the
     * Minevel overload with the same parameters, so a null eventInfo, valueToSum or currency is
     * passed on rather than filled in here.
     */
    override fun logEvent(eventName: String) {
        com.minevel.sdk.Minevel.logEvent(eventName)
    }

    override fun logEvent(eventName: String, valueToSum: Double) {
        com.minevel.sdk.Minevel.logEvent(eventName, valueToSum)
    }

    override fun logEvent(eventName: String, eventInfo: JSONObject?) {
        com.minevel.sdk.Minevel.logEvent(eventName, eventInfo)
    }

    /**
     * Generic over the value type, so any E, including null, goes under the given key to
     * Minevel.setUserAttribute; a custom user parameter is therefore stored as a Minevel user
     * attribute.
     */
    override fun <E> setCustomUserParameter(
        key: String,
        value: E?
    ) {
        com.minevel.sdk.Minevel.setUserAttribute(key, value)
    }

    override fun logEvent(
        eventName: String,
        valueToSum: Double,
        valueToSumCurrency: String?
    ) {
        com.minevel.sdk.Minevel.logEvent(eventName, valueToSum, valueToSumCurrency)
    }

    override fun logEvent(
        eventName: String,
        eventInfo: JSONObject?,
        valueToSum: Double?
    ) {
        com.minevel.sdk.Minevel.logEvent(eventName, eventInfo, valueToSum)
    }

    override fun logEvent(
        eventName: String,
        eventInfo: JSONObject?,
        valueToSum: Double?,
        valueToSumCurrency: String?
    ) {
        com.minevel.sdk.Minevel.logEvent(eventName, eventInfo, valueToSum, valueToSumCurrency)
    }

    @Deprecated(
        message = "reason this method is deprecated " +
            "<br/>\n           This method is no longer supported"
    )
    override fun logEvent(
        eventName: String,
        eventInfo: JSONObject,
        valueToSum: Double?,
        valueToSumCurrency: String?,
        convertedName: String?,
        attributionEnabled: Boolean
    ) {
        // Unlike the other logEvent overloads, this one, which carries convertedName and
        // attributionEnabled and requires a non-null eventInfo, goes to the Coordinator instead of
        // Minevel.
        coordinator.logEvent(
            eventName,
            eventInfo,
            valueToSum,
            valueToSumCurrency,
            convertedName,
            attributionEnabled
        )
    }

    @Deprecated(
        message = "this method is deprecated " +
            "<br/>\n           AIQUA no longer supports Google Analytics related APIs",
        replaceWith = ReplaceWith("\"\"")
    )
    override fun getTrackerId(): String {
        return ""
    }

    @Deprecated(
        message = "use call Minevel.dataTrackingConfig.collectLocation = false instead"
    )
    /**
     * Goes through the Coordinator; the deprecation message points to collectLocation on the data
     * tracking config, which setDataTrackingConfig below also sets.
     */
    override fun disableLocationTracking() {
        coordinator.disableLocationTracking()
    }

    @Deprecated(
        message = "this method is deprecated " +
            "<br/>\n           AIQUA no longer supports Google Analytics related APIs"
    )
    override fun disableGATracking() { }

    override fun addJavaScriptInterface(webView: WebView) {
        // The WebView is handed to Minevel's web SDK bridge; the method name comes from
        // InstanceAPI.
        com.minevel.sdk.Minevel.enableWebSdkBridge(webView)
    }

    override fun flush() {
        // No callback is given, so a caller cannot tell from here when queued data was sent or
        // whether sending failed.
        com.minevel.sdk.Minevel.flush()
    }

    @Deprecated(
        message = "reason this method is deprecated " +
            "<br/>\n              use {@link #getRecommendationWithScenarioId(String, JSONObject, CompletionHandler)} instead"
    )
    override fun getRecommendationForModelUserToProduct(completion: Completion) { }

    @Deprecated(
        message = "reason this method is deprecated " +
            "<br/>\n              use {@link #getRecommendationWithScenarioId(String, String, JSONObject, CompletionHandler)} instead"
    )
    override fun getRecommendationForModelUserToProductWithFilter(
        category: String?,
        subCategory: String?,
        subSubCategory: String?,
        completion: Completion
    ) { }

    @Deprecated(
        message = "reason this method is deprecated " +
            "<br/>\n              use {@link #getRecommendationWithScenarioId(String, String, JSONObject, CompletionHandler)} instead"
    )
    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        queryParameters: JSONObject?,
        completion: Completion
    ) {
        // Passes null as the product ID to the four-argument aiqua call and keeps only the items
        // array of the response. A null result, a missing or non-array items value, and a failed
        // request all give the completion a new empty JSONArray, so callers cannot tell an error
        // from having no recommendations.
        com.minevel.sdk.Minevel.aiqua.getRecommendationWithScenarioId(
            scenarioId,
            null,
            queryParameters,
            object : AsyncResult<JSONObject?>() {
                override fun onSuccess(result: JSONObject?) {
                    completion.onComplete(result?.optJSONArray("items") ?: JSONArray())
                }

                override fun onError(
                    error: MinevelError,
                    errorMessage: String?,
                    throwable: Throwable?
                ) {
                    completion.onComplete(JSONArray())
                }
            }
        )
    }

    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        queryParameters: JSONObject?,
        completion: CompletionHandler
    ) {
        // Uses the three-argument aiqua overload, with no product ID. On success the whole
        // response object is passed through and may itself be null, and any error becomes null
        // with the error kind and message dropped.
        com.minevel.sdk.Minevel.aiqua.getRecommendationWithScenarioId(
            scenarioId,
            queryParameters,
            object : AsyncResult<JSONObject?>() {
                override fun onSuccess(result: JSONObject?) {
                    completion.onComplete(result)
                }

                override fun onError(
                    error: MinevelError,
                    errorMessage: String?,
                    throwable: Throwable?
                ) {
                    completion.onComplete(null)
                }
            }
        )
    }

    override fun getRecommendationWithScenarioId(
        scenarioId: String?,
        productId: String?,
        queryParameters: JSONObject?,
        completion: CompletionHandler
    ) {
        // Same mapping as the overload above with productId forwarded; a failure and a null
        // success result both reach the handler as null.
        com.minevel.sdk.Minevel.aiqua.getRecommendationWithScenarioId(
            scenarioId,
            productId,
            queryParameters,
            object : AsyncResult<JSONObject?>() {
                override fun onSuccess(result: JSONObject?) {
                    completion.onComplete(result)
                }

                override fun onError(
                    error: MinevelError,
                    errorMessage: String?,
                    throwable: Throwable?
                ) {
                    completion.onComplete(null)
                }
            }
        )
    }

    override fun getRecommendation(scenarioId: String): RecommendationScenario {
        // Returns aiqua's RecommendationScenario directly; no callback is involved at this level.
        return com.minevel.sdk.Minevel.aiqua.getRecommendation(scenarioId)
    }

    override fun logRecommendationClicked(
        scenarioId: String,
        modelId: String,
        productId: String,
        recommendationId: String
    ) {
        // The String modelId goes straight to aiqua, unlike the Long overload below, which uses
        // the Coordinator.
        com.minevel.sdk.Minevel.aiqua.logRecommendationClicked(
            scenarioId,
            modelId,
            productId,
            recommendationId
        )
    }

    @Deprecated(message = "This method is deprecated. Use the version with modelId in String.")
    override fun logRecommendationClicked(
        scenarioId: String,
        modelId: Long,
        productId: String,
        recommendationId: String
    ) {
        // The numeric model ID is converted to its decimal string, for example 42L becomes "42".
        // This overload goes through the coordinator rather than Minevel.aiqua.
        coordinator.logRecommendationClicked(
            scenarioId,
            modelId.toString(),
            productId,
            recommendationId
        )
    }

    override fun handleRemoteMessage(message: RemoteMessage): Boolean {
        // Returns Minevel's true or false verdict for the Firebase message.
        // handleRemoteMessagePayload also ends in Minevel.handlePushMessage, but with a raw string
        // and without returning a result.
        return com.minevel.sdk.Minevel.handlePushMessage(message)
    }

    override fun isMinevelPush(message: Any): Boolean {
        // Takes Any and passes it unchanged; the static isQGMessage sends a String through the
        // same Minevel call.
        return com.minevel.sdk.Minevel.isMinevelPush(message)
    }

    override fun handleRemoteMessagePayload(messageString: String) {
        com.minevel.sdk.Minevel.handlePushMessage(messageString)
    }

    /**
     * Runs only when Minevel.aiqua is an AiquaSdk; for any other implementation the as? cast
     * yields null and the call does nothing.
     */
    override fun displayInAppCampaign(activity: Activity, campaign: JSONObject) {
        (com.minevel.sdk.Minevel.aiqua as? AiquaSdk)?.apply {
            displayInAppCampaign(activity, campaign)
        }
    }

    override fun hideInAppCampaigns() {
        // Removes in-app campaigns through Minevel without an Activity, whereas hideInApp goes
        // through the Coordinator for one Activity class.
        com.minevel.sdk.Minevel.removeInAppCampaign()
    }

    override fun hideInApp(activity: Activity) {
        // Only the Activity's runtime class is passed, not the instance, so for a subclass of a
        // shared base Activity the subclass is what the Coordinator receives.
        coordinator.pauseInAppCampaigns(activity::class.java)
    }

    override fun enablePushNotificationStorage() {
        com.minevel.sdk.Minevel.aiqua.enablePushNotificationStorage()
    }

    @Deprecated(
        message = "reason this method is deprecated " +
            "<br/>\n           This method is no longer supported"
    )
    override fun onStart() { }

    override fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long) {
        // The Long limit is forwarded to aiqua unchanged, with no bound enforced here.
        com.minevel.sdk.Minevel.aiqua.setMaxNumStoredNotifications(maxNumStoredNotifications)
    }

    /**
     * Stored notifications are read from aiqua as a JSONArray here and as a String by the method
     * below.
     */
    override fun getStoredNotifications(): JSONArray {
        return com.minevel.sdk.Minevel.aiqua.getStoredNotifications()
    }

    override fun getStoredNotificationString(): String {
        return com.minevel.sdk.Minevel.aiqua.getStoredNotificationString()
    }

    override fun deleteStoredNotifications() {
        com.minevel.sdk.Minevel.aiqua.deleteStoredNotifications()
    }

    override fun deleteNotificationAtIndex(index: Int) {
        // The index is passed as given, and handling of a negative or out-of-range index is left
        // to aiqua.
        com.minevel.sdk.Minevel.aiqua.deleteStoredNotificationAtIndex(index)
    }

    @Deprecated(
        message = "reason this method is deprecated " +
            "<br/>\n           This method is no longer supported"
    )
    override fun onStop() {
        // Still forwards to the Coordinator's onStop despite the deprecation.
        coordinator.onStop()
    }

    companion object : StaticAPI, InternalStaticAPI {
        /**
         * Initializes Minevel only and does not create a QG; getInstance does that separately.
         */
        @JvmStatic
        override fun initializeSdk(application: Application, appId: String) {
            // This overload always sets use_minevel_fcm_key to "true". Option values are passed as
            // strings.
            val options = mapOf(
                "com.minevel.app_id" to appId,
                "com.minevel.use_minevel_fcm_key" to true.toString()
            )

            com.minevel.sdk.Minevel.initialize(application, options)
        }

        @JvmStatic
        override fun initializeSdk(application: Application, appId: String, senderId: String) {
            // Only when senderId equals this fixed value is use_minevel_fcm_key set to "true", and
            // then the Firebase check is skipped. Any other value sets it to "false" and is
            // compared against the project's Firebase sender ID.
            val useMinevelFcmKey = senderId == "912856755471"
            val options = mapOf(
                "com.minevel.app_id" to appId,
                "com.minevel.use_minevel_fcm_key" to useMinevelFcmKey.toString()
            )

            if (!useMinevelFcmKey) {
                // Any throwable from the check is caught and logged at debug level, and
                // initialization still goes ahead. One example is the IllegalStateException that
                // FirebaseApp.getInstance throws when no default FirebaseApp exists.
                try {
                    // check senderId
                    val firebaseSenderId = FirebaseApp.getInstance().options.gcmSenderId
                    // A mismatch is reported as a non-fatal error and logged, but not thrown, so
                    // the SDK is still initialized with use_minevel_fcm_key set to false; a null
                    // gcmSenderId also counts as a mismatch.
                    if (senderId != firebaseSenderId) {
                        val senderIdMismatch = IllegalArgumentException(
                            "The sender ID does not match the one in your google-services.json file ($senderId, $firebaseSenderId)"
                        )

                        // log error
                        TrackUtil.nonFatalError(application, senderIdMismatch)
                        MinevelLogger.Loggers.e(senderIdMismatch)
                    }
                } catch (e: Throwable) {
                    MinevelLogger.Loggers.d(e, "check sender id failed")
                }
            }

            // Reached on every path, including a failed or mismatched sender check.
            com.minevel.sdk.Minevel.initialize(application, options)
        }

        @JvmStatic
        override fun initializeInApp(application: Application) {
            // In-app setup is handed to a static Coordinator method and touches neither
            // Minevel.initialize nor the QG singleton.
            Coordinator.initializeInApp(application)
        }

        @JvmStatic
        override fun initializeSdkForHybrid(context: Context, sdkType: String, sdkVersion: String, appId: String, senderId: String) {
            // sdkType and sdkVersion are stored first, so they are already set when initializeSdk
            // runs. If applicationContext is not an Application, the as cast throws
            // ClassCastException before any initialization.
            MinevelSdk.sdkType = sdkType
            MinevelSdk.sdkVersion = sdkVersion
            initializeSdk(context.applicationContext as Application, appId, senderId)
        }

        @JvmStatic
        override fun initializeSdkForHybrid(context: Context, sdkType: String, sdkVersion: String, appId: String) {
            // Without a sender ID, the Minevel FCM key is used, as in initializeSdk(application, appId).
            MinevelSdk.sdkType = sdkType
            MinevelSdk.sdkVersion = sdkVersion
            initializeSdk(context.applicationContext as Application, appId)
        }

        @Volatile
        private var qg: QG? = null

        @JvmStatic
        override fun getInstance(context: Context): QG {
            // Always passes true for implicit; another value can come only through the
            // two-argument form below.
            return getInstance(context, true)
        }

        fun getInstance(context: Context, implicit: Boolean): QG {
            // Double-checked locking: the first read skips the lock once an instance exists, and
            // the second read inside synchronized stops two threads that both saw null from
            // building two instances. The implicit flag matters only on the creating call, because
            // later calls return the existing QG and ignore both arguments.
            return qg ?: synchronized(this) {
                qg ?: QG(context.applicationContext).also {
                    // Push setup receives the caller's context as given, not the application
                    // context used to build the QG.
                    MinevelSdk.get().initPushIfNecessary(context)
                    it.coordinator.initialize(implicit)
                    // Assigned last, so the unlocked fast path never returns an instance before
                    // its push setup and Coordinator initialization are done; if either call
                    // throws, qg stays null and the next call tries again.
                    qg = it
                }
            }
        }

        /**
         * Read from Coordinator on each access; nothing is cached here.
         */
        val isDebugBuild: Boolean
            get() = Coordinator.isDebugBuild()

        /**
         * The Activity reaches aiqua whether it is an EmptyAiquaSdk or an AiquaSdk, each through
         * its own cast; if it is neither, nothing happens.
         */
        @JvmStatic
        override fun setInAppCurrActivity(currActivity: Activity) {
            (com.minevel.sdk.Minevel.aiqua as? EmptyAiquaSdk)?.apply {
                setInAppCurrActivity(currActivity)
            }

            (com.minevel.sdk.Minevel.aiqua as? AiquaSdk)?.apply {
                setInAppCurrActivity(currActivity)
            }
        }

        @JvmStatic
        @Deprecated(
            "This method is deprecated",
            ReplaceWith("QG.getInstance(context).isMinevelPush()", "com.syleza.sdk.QG")
        )
        /**
         * Same check as the instance isMinevelPush, available without a QG instance.
         */
        override fun isQGMessage(message: String): Boolean {
            return com.minevel.sdk.Minevel.isMinevelPush(message)
        }

        @JvmStatic
        override fun logFcmId(context: Context) {
            // No token or ID is passed on; the call only tells Minevel that the push token was
            // updated.
            com.minevel.sdk.Minevel.handlePushTokenUpdated()
        }

        @JvmStatic
        @Deprecated(
            "this method is deprecated <br/>\n" +
                "              use {@link #renewMinevelId()} instead"
        )
        override fun renewUserId(context: Context) {
            // Same call as the instance renewMinevelId, reachable without a QG.
            com.minevel.sdk.Minevel.renewMinevelId()
        }

        @JvmStatic
        override fun updateInboxRecordLimit(limit: Int) {
            com.minevel.sdk.Minevel.aiqua.updateInboxRecordLimit(limit)
        }

        @JvmStatic
        override fun fetchInboxMessages(context: Context, fetchCallback: AiqInbox.FetchCallback) {
            // Adapts aiqua's AsyncResult to FetchCallback's boolean-and-text form, and success
            // reports true.
            com.minevel.sdk.Minevel.aiqua.fetchInboxMessages(
                object : AsyncResult<Void>() {
                    override fun onSuccess(result: Void?) {
                        fetchCallback.onInboxFetched(true, "")
                    }

                    override fun onError(
                        error: MinevelError,
                        errorMessage: String?,
                        throwable: Throwable?
                    ) {
                        // The text is the MinevelError name alone when there is no message,
                        // otherwise name, colon and message; for example an error named E with
                        // message timeout gives E: timeout.
                        if (errorMessage == null) {
                            fetchCallback.onInboxFetched(false, error.name)
                        } else {
                            fetchCallback.onInboxFetched(false, "${error.name}: $errorMessage")
                        }
                    }
                }
            )
        }

        @JvmStatic
        override fun getInboxes(
            getUnread: Boolean,
            getRead: Boolean,
            getDeleted: Boolean
        ): Array<AiqInbox> {
            // The three flags are forwarded to aiqua in the same order, and the returned array is
            // passed back as is.
            return com.minevel.sdk.Minevel.aiqua.getInboxes(getUnread, getRead, getDeleted)
        }
    }

    /**
     * Never returns null, because a null Minevel ID becomes an empty string.
     */
    override fun getMinevelId(): String =
        com.minevel.sdk.Minevel.minevelId ?: ""

    override fun renewMinevelId() {
        com.minevel.sdk.Minevel.renewMinevelId()
    }

    @Deprecated(
        message = "this method is deprecated <br/>\n" +
            "              use {@link #renewMinevelId()} instead"
    )
    override fun renewUserId() {
        // Same effect as renewMinevelId, since both call Minevel.renewMinevelId.
        com.minevel.sdk.Minevel.renewMinevelId()
    }

    override fun setDataTrackingConfig(config: DataTrackingConfig) {
        // Replaces Minevel's whole config with a new object built from these four fields, passed
        // by position, so their order must match Minevel's constructor.
        com.minevel.sdk.Minevel.dataTrackingConfig =
            com.minevel.sdk.data.DataTrackingConfig(
                config.collectLocation,
                config.collectAaid,
                config.autoTrackUriOpened,
                config.tracker
            )
    }

    override fun getDataTrackingConfig(): DataTrackingConfig {
        // Builds a new object of this package's type, so reassigning its fields does not change
        // Minevel's config until it is passed to setDataTrackingConfig.
        val config = com.minevel.sdk.Minevel.dataTrackingConfig

        return DataTrackingConfig(
            config.collectLocation,
            config.collectAaid,
            config.autoTrackUriOpened,
            config.tracker
        )
    }
}
