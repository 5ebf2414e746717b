package com.minevel.sdk

import android.app.Application
import android.net.Uri
import android.webkit.WebView
import androidx.lifecycle.LiveData
import com.minevel.internal.InternalSdkManager
import com.minevel.sdk.aideal.AiDeal
import com.minevel.sdk.aiqua.Aiqua
import com.minevel.sdk.data.DataTrackingConfig
import com.minevel.sdk.data.UserAttribute
import com.minevel.sdk.data.UserEvent
import com.minevel.sdk.push.Push
import com.minevel.sdk.push.notification.NotificationListener
import com.minevel.sdk.rmn.Rmn
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Minevel has no instance members of its own. Its whole public API is the companion, so callers use
 * it as a static entry point.
 */
class Minevel {
    companion object : UserAttribute, UserEvent, Push {
        /** Configuration key of the app ID */
        const val CONFIG_APP_ID = "com.minevel.app_id"

        /** Configuration key telling whether the Minevel FCM key is used */
        const val CONFIG_USE_MINEVEL_FCM_KEY = "com.minevel.use_minevel_fcm_key"

        /**
         * This is re-read on every access and never cached here, so each facade call goes to
         * whatever instance InternalSdkManager holds at that moment.
         */
        private val minevelSdk get() = InternalSdkManager.getInstance()

        /** Returns the Minevel Aiqua API */
        @JvmStatic
        val aiqua: Aiqua get() = minevelSdk.aiqua

        /** Returns the Minevel AiDeal API */
        @JvmStatic
        val aiDeal: AiDeal get() = minevelSdk.aiDeal

        /** Returns the Minevel RMN API */
        @JvmStatic
        val rmn: Rmn get() = minevelSdk.rmn

        /** Returns the Minevel SDK initialization state */
        @JvmStatic
        val initializationState: LiveData<InitializationState> get() = minevelSdk.initializationState

        /** Returns the last added event */
        @JvmStatic
        val lastAddedEvent: LiveData<EventRecord> get() = minevelSdk.lastAddedEvent

        /** Returns the Minevel ID */
        @JvmStatic
        val minevelId get() = minevelSdk.appId

        @JvmStatic
        var dataTrackingConfig: DataTrackingConfig
            /** Returns the data tracking configuration */
            get() = minevelSdk.dataTrackingConfig
            /** Sets the data tracking configuration */
            set(configuration) { minevelSdk.dataTrackingConfig = configuration }

        /**
         * This will only construct the SDK instance.
         * To fully initialize the SDK call [configure] function afterwards.
         * @param application A reference to the current [Application] object
         */
        @JvmStatic
        fun create(application: Application) {
            // This only builds the instance that later minevelSdk calls resolve to. Configuration
            // is a separate step.
            InternalSdkManager.create(application)
        }

        /**
         * This will fully initialize the SDK without an explicit configuration.
         */
        @JvmStatic
        fun configure() = configure(null)

        /**
         * This will fully initialize the SDK and will use the provided configuration
         * @param configuration A map containing key-value pairs of configuration
         */
        @JvmStatic
        fun configure(configuration: Map<String, String>?) = minevelSdk.configure(configuration)

        /**
         * This is a shortcut for [create] and [configure].
         * @param application A reference to the current [Application] object
         */
        @JvmStatic
        fun initialize(application: Application) = initialize(application, null)

        /**
         * This is a shortcut for [create] and [configure] with configuration.
         * @param application A reference to the current [Application] object
         * @param configuration A configuration map containing key-value pairs
         */
        @JvmStatic
        fun initialize(application: Application, configuration: Map<String, String>?) {
            // create must run first, because configure reaches the SDK through minevelSdk, which
            // resolves the instance create builds.
            create(application)
            // A null configuration is passed through as is, the same way the no-argument configure
            // passes it.
            configure(configuration)
        }

        /**
         * This will create and fully initialize the SDK and returns the result on the [asyncResult] param.
         */
        @JvmStatic
        fun initialize(application: Application, configuration: Map<String, String>? = null, abortOnError: Boolean = true, asyncResult: AsyncResult<Unit>? = null) {
            // Kotlin prefers overloads that need no default values, so initialize(app) and
            // initialize(app, map) resolve to the overloads above. Only calls that pass
            // abortOnError or asyncResult land here. Without @JvmOverloads, Java sees only this
            // four-parameter form.
            create(application)
            // This uses configureWithOptions instead of configure so abortOnError and asyncResult
            // reach the SDK. Any outcome comes back through asyncResult, which may be null, not
            // through a return value.
            minevelSdk.configureWithOptions(configuration, abortOnError, asyncResult)
        }

        /**
         * This will renew the Minevel ID by a new Minevel ID.
         */
        @JvmStatic
        fun renewMinevelId() = minevelSdk.pause()

        /** Flush pending events */
        @JvmStatic
        fun flush() = minevelSdk.stop()

        /**
         * This function hooks a webview and bridge messages sent by the web SDK
         * @param webView The [WebView] to be hooked
         */
        @JvmStatic
        fun enableWebSdkBridge(webView: WebView) = minevelSdk.enableWebViewBridge(webView)

        /** Marks the in-app campaign visible */
        @JvmStatic
        fun setInAppCampaignVisible(visible: Boolean) = minevelSdk.setVisible(visible)

        /** Removes the in-app campaign */
        @JvmStatic
        fun removeInAppCampaign() = minevelSdk.pauseAiqua()

        /**
         * Handles a URI opened by the app.
         * @param uri The opened URI
         */
        @JvmStatic
        fun handleUriOpened(uri: Uri) = minevelSdk.handleUri(uri)

        /**
         * Sets your user ID.
         * @param userId User identifier
         */
        @JvmStatic
        override fun setUserId(userId: String?) = minevelSdk.userAttribute.setUserId(userId)

        /**
         * Sets your user's name.
         * @param name The user's full name
         */
        @JvmStatic
        override fun setName(name: String?) = minevelSdk.userAttribute.setName(name)

        /**
         * Sets first name of the user
         * @param firstName The user's first name
         */
        @JvmStatic
        override fun setFirstName(firstName: String?) = minevelSdk.userAttribute.setFirstName(firstName)

        /**
         * Sets last name of the user
         * @param lastName The user's last name
         */
        @JvmStatic
        override fun setLastName(lastName: String?) = minevelSdk.userAttribute.setLastName(lastName)

        /**
         * Sets the city the user lives in
         * @param city The user's city
         */
        @JvmStatic
        override fun setCity(city: String?) = minevelSdk.userAttribute.setCity(city)

        /**
         * Sets the email of the user.
         * @param email The user's email
         */
        @JvmStatic
        override fun setEmail(email: String?) = minevelSdk.userAttribute.setEmail(email)

        /**
         * Sets the day of birth of user.
         * @param day Day of birth of the user
         */
        @JvmStatic
        override fun setDayOfBirth(day: Int) = minevelSdk.userAttribute.setDayOfBirth(day)

        /**
         * Sets the month of birth of user.
         * @param month Month of birth of the user
         */
        @JvmStatic
        override fun setMonthOfBirth(month: Int) = minevelSdk.userAttribute.setMonthOfBirth(month)

        /**
         * Sets the year of birth of user.
         * @param year Year of birth of the user
         */
        @JvmStatic
        override fun setYearOfBirth(year: Int) = minevelSdk.userAttribute.setYearOfBirth(year)

        /**
         * Sets the phone number of the user
         * @param phoneNo The user's phone number
         */
        @JvmStatic
        override fun setPhoneNumber(phoneNo: String?) = minevelSdk.userAttribute.setPhoneNumber(phoneNo)

        /**
         * Sets the Utm Source associated to the user.
         * @param utmSource The Utm Source
         */
        @JvmStatic
        override fun setUtmSource(utmSource: String?) = minevelSdk.userAttribute.setUtmSource(utmSource)

        /**
         * Sets the Utm Medium associated to the user.
         * @param utmMedium The Utm Medium
         */
        @JvmStatic
        override fun setUtmMedium(utmMedium: String?) = minevelSdk.userAttribute.setUtmMedium(utmMedium)

        /**
         * Sets the Utm Term associated to the user.
         * @param utmTerm The Utm Term
         */
        @JvmStatic
        override fun setUtmTerm(utmTerm: String?) = minevelSdk.userAttribute.setUtmTerm(utmTerm)

        /**
         * Sets the Utm Content associated to the user.
         * @param utmContent The Utm Content
         */
        @JvmStatic
        override fun setUtmContent(utmContent: String?) = minevelSdk.userAttribute.setUtmContent(utmContent)

        /**
         * Sets the Utm Campaign associated to the user.
         * @param utmCampaign The Utm Campaign
         */
        @JvmStatic
        override fun setUtmCampaign(utmCampaign: String?) = minevelSdk.userAttribute.setUtmCampaign(utmCampaign)

        /**
         * Sets a custom field for the user.
         * @param key The name you will reference this piece of data by
         * @param value The value of the field with the given key
         */
        @JvmStatic
        override fun <E> setUserAttribute(key: String, value: E) = minevelSdk.userAttribute.setUserAttribute(key, value)

        /**
         * Set the attribution window for app install conversion attribution.
         * @param seconds Length of the window in seconds
         */
        @JvmStatic
        override fun setAttributionWindow(seconds: Long) = minevelSdk.userEvent.setAttributionWindow(seconds)

        /**
         * Set the attribution window for app engagement conversion attribution.
         * @param seconds Length of the window in seconds
         */
        @JvmStatic
        override fun setClickAttributionWindow(seconds: Long) = minevelSdk.userEvent.setClickAttributionWindow(seconds)

        /**
         * Logs an event.
         * @param eventName Name of the event
         */
        @JvmStatic
        override fun logEvent(eventName: String) = minevelSdk.userEvent.logEvent(eventName)

        /**
         * Logs an event with a value.
         * @param eventName Name of the event
         * @param valueToSum A value to associate with the event
         */
        @JvmStatic
        override fun logEvent(eventName: String, valueToSum: Double) = minevelSdk.userEvent.logEvent(eventName, valueToSum)

        /**
         * Logs an event with event info.
         * @param eventName Name of the event
         * @param eventInfo Event info as dictionary
         */
        @JvmStatic
        override fun logEvent(eventName: String, eventInfo: JSONObject?) = minevelSdk.userEvent.logEvent(eventName, eventInfo)

        /**
         * Logs an event with a value and its currency.
         * @param eventName Name of the event
         * @param valueToSum A value to associate with the event
         * @param valueToSumCurrency A value of the target currency
         */
        @JvmStatic
        override fun logEvent(eventName: String, valueToSum: Double, valueToSumCurrency: String?) = minevelSdk.userEvent.logEvent(eventName, valueToSum, valueToSumCurrency)

        /**
         * Logs an event with event info and a value.
         * @param eventName Name of the event
         * @param eventInfo Event info as dictionary
         * @param valueToSum A value to associate with the event
         */
        @JvmStatic
        override fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?) = minevelSdk.userEvent.logEvent(eventName, eventInfo, valueToSum)

        /**
         * Logs an event with event info, a value and its currency.
         * @param eventName Name of the event
         * @param eventInfo Event info as dictionary
         * @param valueToSum A value to associate with the event
         * @param valueToSumCurrency A value of the target currency
         */
        @JvmStatic
        override fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?, valueToSumCurrency: String?) = minevelSdk.userEvent.logEvent(eventName, eventInfo, valueToSum, valueToSumCurrency)

        /**
         * This will tell you whether a push notification is sent by Minevel.
         */
        @JvmStatic
        override fun isMinevelPush(message: Any?) = minevelSdk.push.isMinevelPush(message)

        /**
         * This handles a received push notification.
         * @param message The received push notification
         * @return true if the message was handled
         */
        @JvmStatic
        override fun handlePushMessage(message: Any?) = minevelSdk.push.handlePushMessage(message)

        /**
         * This should be called when the app's push token has been updated.
         */
        @JvmStatic
        override fun handlePushTokenUpdated() = minevelSdk.push.handlePushTokenUpdated()

        /**
         * Sets the [NotificationListener] instance
         * @param listener [NotificationListener] instance
         */
        @JvmStatic
        override fun setNotificationListener(listener: NotificationListener) = minevelSdk.setNotificationListener(listener)
    }

    /**
     * Defines the initialization state of the SDK
     */
    enum class InitializationState {
        /**
         * Values of initializationState. Reordering these entries changes their ordinal and
         * compareTo results.
         */
        None,
        Created,
        Configuring,
        Ready,
        Error;

        /**
         * This belongs to the enum type, not to any one state, so a single lastError is shared
         * across all states.
         */
        companion object {
            /**
             * Java reads this as a static getter on InitializationState.
             */
            @JvmStatic
            var lastError: MinevelError? = null
                /**
                 * Code outside this module can read the value but not assign it. It starts as
                 * null.
                 */
                internal set
        }
    }

    /**
     * A record of a logged event
     */
    data class EventRecord(val eventName: String, val eventInfo: JSONObject?, val valueToSum: Double?, val valueToSumCurrency: String?, val timestamp: Long)
}
