package com.syleza.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.webkit.WebView

import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.aiqua.sdk.SdkCoordinator
import com.minevel.common.MinevelLogger
import com.minevel.internal.aiqua.CoordinatedAiqua
import com.minevel.internal.aiqua.DeferredAiqua
import com.minevel.internal.push.PushServiceManager
import com.minevel.sdk.Minevel
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.syleza.api.InstanceAPI
import com.syleza.api.InternalInstanceAPI
import com.syleza.api.InternalStaticAPI
import com.syleza.api.StaticAPI

import org.json.JSONArray
import org.json.JSONObject

/**
 * Public facade for the SDK. The constructor is private, so instances come only from getInstance.
 * Most calls forward to Minevel or to the shared SdkCoordinator.
 */
@Suppress("unused")
class QG private constructor(context: Context) : InstanceAPI, InternalInstanceAPI {

    /**
     * getInstance always passes the application context here, never an Activity.
     */
    private val coordinator: SdkCoordinator = SdkCoordinator.getInstance(context)

    /**
     * Kept so existing callers still compile. The body does nothing.
     */
    @Deprecated("this method is deprecated <br/>\n           AIQUA no longer supports Google Analytics related APIs")
    override fun enableGATrackingWithGAID(gaTrackerId: String) {
        // do nothing
    }

    @Deprecated("reason this method is deprecated <br/>\n           Contact your CSM to enable the feature")
    override fun enablePushBooster() {
        // do nothing
    }

    @Deprecated("this method is deprecated <br/>\n           AIQUA no longer supports Google Analytics related APIs")
    override fun disableGATracking() {
        // do nothing
    }

    @Deprecated("this method is deprecated <br/>\n           AIQUA no longer supports Google Analytics related APIs",
        ReplaceWith("\"\""))
    /**
     * Always returns an empty string.
     */
    override val trackerId: String
        get() = ""
    override fun hideInApp(activity: Activity) {
        // Only the Activity's class is passed on, so this method keeps no reference to the
        // Activity instance.
        coordinator.registerActivityClass(activity::class.java)
    }

    @Deprecated("reason this method is deprecated <br/>\n           This method is no longer supported")
    override fun onStart() {
    }

    override fun renewMinevelId() = Minevel.renewMinevelId()

    override val minevelId: String
        get() = Minevel.minevelId ?: ""

    /**
     * Each read builds a new DataTrackingConfig from Minevel's current values. Changing the
     * returned object has no effect until it is assigned back through the setter.
     */
    override var dataTrackingConfig: DataTrackingConfig
        get() = Minevel.dataTrackingConfig.run {
            DataTrackingConfig(collectLocation, collectAaid, autoTrackUriOpened, tracker)
        }
        set(cfg) {
            // Copied field by field into the Minevel type. The argument order must match that
            // constructor.
            Minevel.dataTrackingConfig = com.minevel.sdk.data.DataTrackingConfig(
                cfg.collectLocation,
                cfg.collectAaid,
                cfg.autoTrackUriOpened,
                cfg.tracker
            )
        }

    @Deprecated("this method is deprecated <br/>\n              use {@link #renewMinevelId()} instead")
    override fun renewUserId() = Minevel.renewMinevelId()
    override fun enablePushNotificationStorage() {
        Minevel.getAiqua().enablePushNotificationStorage()
    }

    override fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long) {
        Minevel.getAiqua().setMaxNumStoredNotifications(maxNumStoredNotifications)
    }
    override fun getStoredNotifications(): JSONArray {
        return Minevel.getAiqua().getStoredNotifications()
    }
    override fun getStoredNotificationString(): String {
        return Minevel.getAiqua().getStoredNotificationString()
    }

    override fun deleteStoredNotifications() {
        Minevel.getAiqua().deleteStoredNotifications()
    }

    override fun deleteNotificationAtIndex(index: Int) {
        Minevel.getAiqua().deleteStoredNotificationAtIndex(index)
    }

    @Deprecated("reason this method is deprecated <br/>\n           This method is no longer supported")
    override fun onStop() {
        // Unlike the other deprecated lifecycle call onStart, this one still forwards to the
        // coordinator.
        coordinator.onStop()
    }

    companion object : StaticAPI, InternalStaticAPI {
        /**
         * Written only while holding the companion's lock, and only after the coordinator has been
         * initialized.
         */
        @Volatile
        private var qg: QG? = null

        @JvmStatic
        override fun getInstance(context: Context): QG = getInstance(context, true)

        fun getInstance(context: Context, implicit: Boolean): QG {
            // The first check skips locking once an instance exists. The second check, inside the
            // lock, ensures only one QG is ever constructed.
            return qg ?: synchronized(this) {
                qg ?: kotlin.run {
                    // The application context is used so the singleton never keeps a caller's
                    // Activity alive.
                    val ctx = context.applicationContext
                    QG(ctx).apply {
                        // qg is set only after initialize returns. If initialize throws, qg stays
                        // null and the next call tries again.
                        coordinator.initialize(implicit)
                        qg = this
                    }
                }
            }
        }

        @JvmStatic
        override fun fetchInboxMessages(
            @Suppress("UNUSED_PARAMETER") context: Context,
            fetchCallback: AiqInbox.FetchCallback,
        ) = Minevel.getAiqua().fetchInboxMessages(InboxFetchCallbackAdapter(fetchCallback))

        val isDebugBuild
            get() = SdkCoordinator.isDebugMode
        /**
         * sdkType and sdkVersion are ignored. This overload forwards the given sender ID.
         */
        @JvmStatic
        override fun initializeSdkForHybrid(
            context: Context, @Suppress("UNUSED_PARAMETER") sdkType: String,
            @Suppress("UNUSED_PARAMETER") sdkVersion: String,
            appId: String, senderId: String) =
                SdkCoordinator.initializeWithSenderId(context, appId, senderId)
        /**
         * Same as the overload above, but forwards a null sender ID.
         */
        @JvmStatic
        override fun initializeSdkForHybrid(
            context: Context, @Suppress("UNUSED_PARAMETER") sdkType: String,
            @Suppress("UNUSED_PARAMETER") sdkVersion: String,
            appId: String) =
                SdkCoordinator.initializeWithSenderId(context, appId, null)

        @JvmStatic
        override fun initializeInApp(application: Application) =
            SdkCoordinator.initializeForeground(application)
        @JvmStatic
        override fun initializeSdk(application: Application, appId: String, senderId: String) {
            // The literal "MINEVEL_FCM_SENDER_ID" selects the Minevel FCM key. Any other value is
            // checked against Firebase. With the literal, the config is {app_id: appId,
            // use_minevel_fcm_key: "true"}.
            val useMinevelKey = senderId == "MINEVEL_FCM_SENDER_ID"
            // LinkedHashMap keeps the keys in insertion order.
            val config: Map<String, String> = LinkedHashMap<String, String>().apply {
                put("com.minevel.app_id", appId)
                put("com.minevel.use_minevel_fcm_key", "$useMinevelKey")
            }
            // Any other sender ID has to match the one configured for Firebase
            if (!useMinevelKey) {
                try {
                    // FirebaseApp.getInstance() throws when no default Firebase app exists. The
                    // catch below handles that case.
                    val gcmSenderIdFromGoogleService = FirebaseApp.getInstance().options.gcmSenderId
                    if (senderId != FirebaseApp.getInstance().options.gcmSenderId) {
                        // This exception is logged and then caught by the catch just below. So a
                        // mismatch and a failed Firebase lookup both end up in
                        // handleSenderIdCheckFailure.
                        throw IllegalArgumentException("The sender ID does not match the one in your google-services.json file (" +
                                "$senderId, $gcmSenderIdFromGoogleService)").apply {
                            MinevelLogger.Loggers.e(this)
                        }
                    }
                } catch (t: Throwable) {
                    MinevelLogger.Loggers.d(t, "check sender id failed")
                    PushServiceManager.handleSenderIdCheckFailure(application, t)
                }
            }
            // Runs whether or not the sender ID check passed.
            Minevel.initialize(application, config)
        }

        @JvmStatic
        override fun initializeSdk(application: Application, appId: String) {
            // With no sender ID, the Minevel FCM key is always used, the same as passing
            // "MINEVEL_FCM_SENDER_ID".
            val config = LinkedHashMap<String, String>().apply {
                put("com.minevel.app_id", appId)
                put("com.minevel.use_minevel_fcm_key", "true")
            }
            Minevel.initialize(application, config)
        }

        /**
         * as? yields null for any other Aiqua implementation, so only the matching call runs. If
         * neither type matches, nothing happens.
         */
        @JvmStatic
        override fun setInAppCurrActivity(currActivity: Activity) {
            (Minevel.getAiqua() as? DeferredAiqua)?.deferCurrentActivity(currActivity)
            (Minevel.getAiqua() as? CoordinatedAiqua)?.setCurrentActivity(currActivity)
        }

        @Deprecated("This method is deprecated", ReplaceWith("QG.getInstance(context).isMinevelPush()",
            "com.syleza.sdk.QG"))
        @JvmStatic
        override fun isQGMessage(message: String): Boolean = Minevel.isMinevelPush(message)

        @JvmStatic
        override fun logFcmId(@Suppress("UNUSED_PARAMETER") context: Context) =
            Minevel.handlePushTokenUpdated()

        @Deprecated("this method is deprecated <br/>\n              use {@link #renewMinevelId()} instead")
        @JvmStatic
        override fun renewUserId(@Suppress("UNUSED_PARAMETER") context: Context) {
            Minevel.renewMinevelId()
        }

        /**
         * Gets the inbox messages.
         *
         * @param getUnread A flag to decide if the list of messages to be returned includes unread
         * messages
         * @param getRead A flag to decide if the list of messages to be returned includes read
         * messages
         * @param getDeleted A flag to decide if the list of messages to be returned includes deleted
         * messages
         * @return An array of inbox messages (AiqInbox objects)
         */
        @JvmStatic
        override fun getInboxes(getUnread: Boolean, getRead: Boolean, getDeleted: Boolean)
                = Minevel.getAiqua().getInboxes(getUnread, getRead, getDeleted)

        /**
         * Updates the maximum number of records allowed in an inbox.
         *
         * @param limit maximum number of inbox messages
         */
        @JvmStatic
        override fun updateInboxRecordLimit(limit: Int) {
            // The limit is forwarded unchanged; no range check happens here.
            Minevel.getAiqua().updateInboxRecordLimit(limit)
        }
    }

    /**
     * The profile setters below forward their values unchanged, nulls included.
     */
    override fun setUserId(userId: String?) {
        Minevel.setUserId(userId)
    }

    /*
    * Set additional user information using these functions
    */
    override fun setName(name: String?) {
        Minevel.setName(name)
    }

    override fun setFirstName(firstName: String?) {
        Minevel.setFirstName(firstName)
    }

    override fun setLastName(lastName: String?) {
        Minevel.setLastName(lastName)
    }

    override fun setCity(city: String?) {
        Minevel.setCity(city)
    }

    override fun setEmail(email: String?) {
        Minevel.setEmail(email)
    }

    /*
     * Set the users's birth date here in value of day, month and year.
     */
    override fun setDayOfBirth(day: Int) {
        // Day, month and year are forwarded separately and are not validated against each other
        // here.
        Minevel.setDayOfBirth(day)
    }

    override fun setMonthOfBirth(month: Int) {
        Minevel.setMonthOfBirth(month)
    }

    override fun setYearOfBirth(year: Int) {
        Minevel.setYearOfBirth(year)
    }

    /*
    * Set the user's phone number
     */
    override fun setPhoneNumber(phoneNo: String?) {
        Minevel.setPhoneNumber(phoneNo)
    }

    /*
    * Set UTM parameters
     */
    override fun setUtmSource(utmSource: String?) {
        Minevel.setUtmSource(utmSource)
    }

    override fun setUtmMedium(utmMedium: String?) {
        Minevel.setUtmMedium(utmMedium)
    }

    override fun setUtmTerm(utmTerm: String?) {
        Minevel.setUtmTerm(utmTerm)
    }

    override fun setUtmContent(utmContent: String?) {
        Minevel.setUtmContent(utmContent)
    }

    override fun setUtmCampaign(utmCampaign: String?) {
        Minevel.setUtmCampaign(utmCampaign)
    }

    /**
     * Both attribution windows are given in seconds.
     */
    override fun setAttributionWindow(seconds: Long) {
        Minevel.setAttributionWindow(seconds)
    }

    override fun setClickAttributionWindow(seconds: Long) {
        Minevel.setClickAttributionWindow(seconds)
    }

    /**
     * Logs an event.
     *
     * @param eventName The name of the event
     */
    override fun logEvent(eventName: String) = Minevel.logEvent(eventName)

    /**
     * Logs an event.
     *
     * @param eventName The name of the event
     * @param valueToSum Value that needs to be summed
     */
    override fun logEvent(eventName: String, valueToSum: Double) = Minevel.logEvent(eventName, valueToSum)

    /**
     * Logs an event and the data associated with it.
     *
     * @param eventName The name of the event
     * @param eventInfo JSON Details of data associated with the event.
     */
    override fun logEvent(eventName: String, eventInfo: JSONObject?) = Minevel.logEvent(eventName, eventInfo)

    /**
     * Sets a custom user attribute.
     */
    override fun <E> setCustomUserParameter(key: String, value: E) = Minevel.setUserAttribute(key, value)

    /**
     * Logs an event.
     *
     * @param eventName String name of event
     * @param valueToSum Value that needs to be summed
     * @param valueToSumCurrency currency of valueToSum
     *
     */
    override fun logEvent(
        eventName: String,
        valueToSum: Double,
        valueToSumCurrency: String?,
    ) = Minevel.logEvent(eventName, valueToSum, valueToSumCurrency)

    /**
     * Logs an event and the data associated with it.
     *
     * @param eventName The name of the event
     * @param eventInfo JSON Details of data associated with the event.
     * @param valueToSum Value that needs to be summed
     */
    override fun logEvent(
        eventName: String,
        eventInfo: JSONObject?,
        valueToSum: Double?,
    ) = Minevel.logEvent(eventName, eventInfo, valueToSum)

    /**
     * Logs an event and the data associated with it.
     *
     * @param eventName The name of the event
     * @param eventInfo JSON Details of data associated with the event.
     * @param valueToSum Value that needs to be summed
     * @param valueToSumCurrency currency of valueToSum
     */
    override fun logEvent(
        eventName: String,
        eventInfo: JSONObject?,
        valueToSum: Double?,
        valueToSumCurrency: String?,
    ) = Minevel.logEvent(eventName, eventInfo, valueToSum, valueToSumCurrency)

    /**
     * Logs an event and the data associated with it.
     *
     * @param eventName The name of the event
     * @param eventInfo JSON Details of data associated with the event.
     * @param valueToSum Value that needs to be summed
     * @param valueToSumCurrency currency of valueToSum
     */
    @Deprecated("reason this method is deprecated <br/>\n           This method is no longer supported")
    override fun logEvent(
        eventName: String,
        eventInfo: JSONObject,
        valueToSum: Double?,
        valueToSumCurrency: String?,
        convertedName: String?,
        attributionEnabled: Boolean,
    ) = coordinator.logConversionEvent(eventName, eventInfo, valueToSum, valueToSumCurrency, convertedName, attributionEnabled)

    /**
     * Still switches off location collection through the coordinator.
     */
    @Deprecated(
        "use call Minevel.dataTrackingConfig.collectLocation = false instead"
    )
    /**
     * Only the Minevel.dataTrackingConfig setting mentioned in the deprecation message is changed.
     */
    @Suppress("Unused")
    override fun disableLocationTracking() = coordinator.disableLocationCollection()

    override fun addJavaScriptInterface(webView: WebView) = Minevel.enableWebSdkBridge(webView)

    /**
     * Flushes the data from the SDK.
     */
    override fun flush() = Minevel.flush()

    @Deprecated("reason this method is deprecated <br/>\n              use {@link #getRecommendationWithScenarioId(String, JSONObject, " +
            "CompletionHandler)} instead")
    /**
     * Returns immediately and never invokes completion. The same applies to the filter variant
     * below.
     */
    override fun getRecommendationForModelUserToProduct(completion: Completion) = Unit

    @Deprecated("reason this method is deprecated <br/>\n              use {@link #getRecommendationWithScenarioId(String, String, " +
            "JSONObject, CompletionHandler)} instead")
    override fun getRecommendationForModelUserToProductWithFilter(
        category: String?, subCategory: String?, subSubCategory: String?, completion: Completion
    ) = Unit

    @Deprecated("reason this method is deprecated <br/>\n              use {@link #getRecommendationWithScenarioId(String, String, " +
            "JSONObject, CompletionHandler)} instead")
    override fun getRecommendationWithScenarioId(scenarioId: String?, queryParameters: JSONObject?,
                                        completion: Completion) {
        // productId is null, and the adapter passes the caller only the "items" array of the
        // response.
        Minevel.getAiqua().getRecommendationWithScenarioId(scenarioId, null, queryParameters,
            RecommendationCompletionAdapter(completion))
    }

    override fun getRecommendationWithScenarioId(scenarioId: String?, queryParameters: JSONObject?,
                                        completion: CompletionHandler) {
        Minevel.getAiqua().getRecommendationWithScenarioId(scenarioId, queryParameters,
            ScenarioRecommendationCallbackAdapter(completion))
    }

    override fun getRecommendationWithScenarioId(scenarioId: String?, productId: String?,
                                        queryParameters: JSONObject?, completion: CompletionHandler) {
        Minevel.getAiqua().getRecommendationWithScenarioId(scenarioId, productId, queryParameters,
            ProductRecommendationCallbackAdapter(completion))
    }

    override fun getRecommendation(scenarioId: String)
            : RecommendationScenario? = Minevel.getAiqua().getRecommendation(scenarioId)
    override fun logRecommendationClicked(scenarioId: String, modelId: String, productId: String,
                                 recommendationId: String) = Minevel.getAiqua()
        .logRecommendationClicked(scenarioId, modelId, productId, recommendationId)

    /**
     * modelId is sent as its decimal string, so 42L becomes "42". This call goes through the
     * coordinator, not Aiqua.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    @Deprecated("This method is deprecated. Use the version with modelId in String.")
    override fun logRecommendationClicked(scenarioId: String, modelId: Long, productId: String,
                                 recommendationId: String) = coordinator
        .logRecommendationClicked(scenarioId, modelId.toString(), productId, recommendationId)

    /**
     * Returns Minevel's answer to whether it handled the message.
     */
    override fun handleRemoteMessage(message: RemoteMessage): Boolean =
        Minevel.handlePushMessage(message)

    override fun isMinevelPush(message: Any): Boolean =
        Minevel.isMinevelPush(message)

    override fun handleRemoteMessagePayload(messageString: String) {
        Minevel.handlePushMessage(messageString)
    }

    /**
     * The campaign is shown only when Aiqua is a CoordinatedAiqua. Otherwise the call does
     * nothing.
     */
    override fun displayInAppCampaign(activity: Activity, campaign: JSONObject) {
        (Minevel.getAiqua() as? CoordinatedAiqua)?.showCampaign(activity, campaign)
    }

    override fun hideInAppCampaigns() = Minevel.removeInAppCampaign()
}
