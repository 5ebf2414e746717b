/*
 * Exposes the SDK's public API as static calls on one companion object. That companion implements
 * UserAttribute, UserEvent and Push by handing each call to the matching component of the current
 * MinevelSdk instance. The private minevelSdk getter fetches that instance again on every use, so
 * the facade keeps no reference of its own. Setup runs through initialize, or through create
 * followed by configure. Progress is published as a LiveData of InitializationState.
 */
package com.minevel.sdk

import android.app.Application
import android.net.Uri
import android.webkit.WebView
import androidx.lifecycle.LiveData
import com.minevel.internal.MinevelSdk
import com.minevel.sdk.aideal.AiDeal
import com.minevel.sdk.aiqua.Aiqua
import com.minevel.sdk.data.DataTrackingConfig
import com.minevel.sdk.data.UserAttribute
import com.minevel.sdk.data.UserEvent
import com.minevel.sdk.push.Push
import com.minevel.sdk.push.notification.NotificationListener
import com.minevel.sdk.rmn.Rmn
import org.json.JSONObject

/**
 * Static facade: every call forwards to the MinevelSdk instance returned by MinevelSdk.get() at the
 * time of the call.
 */
class Minevel {
    companion object : UserAttribute, UserEvent, Push {
        const val CONFIG_APP_ID = "com.minevel.app_id"
        const val CONFIG_USE_MINEVEL_FCM_KEY = "com.minevel.use_minevel_fcm_key"


        @JvmOverloads
        @JvmStatic
        fun initialize(application: Application, configuration: Map<String, String>? = null) {
            // create must come first, because configure reaches the instance through
            // MinevelSdk.get().
            MinevelSdk.create(application)
            minevelSdk.configure(configuration)
        }

        /**
         * Runs only the first step of initialize. No configuration reaches the instance until
         * configure is called.
         */
        @JvmStatic
        fun create(application: Application) {
            MinevelSdk.create(application)
        }


        /**
         * A null map is forwarded unchanged, so any default handling happens inside
         * MinevelSdk.configure.
         */
        @JvmOverloads
        @JvmStatic
        fun configure(configuration: Map<String, String>? = null) {
            minevelSdk.configure(configuration)
        }

        @JvmStatic
        fun renewMinevelId() {
            minevelSdk.renewMinevelId()
        }

        @JvmStatic
        fun flush() {
            minevelSdk.flush()
        }

        @JvmStatic
        fun enableWebSdkBridge(webView: WebView) {
            minevelSdk.enableWebSdkBridge(webView)
        }

        @JvmStatic
        fun setInAppCampaignVisible(visible: Boolean) {
            minevelSdk.setInAppCampaignVisible(visible)
        }

        @JvmStatic
        fun removeInAppCampaign() {
            minevelSdk.removeInAppCampaign()
        }

        @JvmStatic
        fun handleUriOpened(uri: Uri) {
            minevelSdk.handleUriOpened(uri)
        }


        /**
         * Read on every access, so it reflects whichever instance MinevelSdk.get() returns at that
         * moment.
         */
        @JvmStatic
        val aiqua: Aiqua
            get() = minevelSdk.aiqua

        @JvmStatic
        val aiDeal: AiDeal
            get() = minevelSdk.aiDeal

        @JvmStatic
        val rmn: Rmn
            get() = minevelSdk.rmn

        @JvmStatic
        val initializationState: LiveData<InitializationState>
            get() = minevelSdk.initializationState

        @JvmStatic
        val minevelId: String?
            get() = minevelSdk.minevelId


        /**
         * The getter and the setter each call MinevelSdk.get() separately. A value set here is
         * read back only if get() returns the same instance both times.
         */
        @JvmStatic
        var dataTrackingConfig: DataTrackingConfig
            get() = minevelSdk.dataTrackingConfig
            set(value) {
                minevelSdk.dataTrackingConfig = value
            }

        /**
         * Each attribute setter forwards to minevelSdk.userAttribute with its argument unchanged,
         * so null values are passed through.
         */
        @JvmStatic
        override fun setUserId(userId: String?) {
            minevelSdk.userAttribute.setUserId(userId)
        }

        @JvmStatic
        override fun setName(name: String?) {
            minevelSdk.userAttribute.setName(name)
        }

        @JvmStatic
        override fun setFirstName(firstName: String?) {
            minevelSdk.userAttribute.setFirstName(firstName)
        }

        @JvmStatic
        override fun setLastName(lastName: String?) {
            minevelSdk.userAttribute.setLastName(lastName)
        }

        @JvmStatic
        override fun setCity(city: String?) {
            minevelSdk.userAttribute.setCity(city)
        }

        @JvmStatic
        override fun setEmail(email: String?) {
            minevelSdk.userAttribute.setEmail(email)
        }

        /**
         * No range check happens here. For example, setDayOfBirth(32) reaches the userAttribute
         * component as 32.
         */
        @JvmStatic
        override fun setDayOfBirth(day: Int) {
            minevelSdk.userAttribute.setDayOfBirth(day)
        }

        @JvmStatic
        override fun setMonthOfBirth(month: Int) {
            minevelSdk.userAttribute.setMonthOfBirth(month)
        }

        @JvmStatic
        override fun setYearOfBirth(year: Int) {
            minevelSdk.userAttribute.setYearOfBirth(year)
        }

        @JvmStatic
        override fun setPhoneNumber(phoneNo: String?) {
            minevelSdk.userAttribute.setPhoneNumber(phoneNo)
        }

        @JvmStatic
        override fun setUtmSource(utmSource: String?) {
            minevelSdk.userAttribute.setUtmSource(utmSource)
        }

        @JvmStatic
        override fun setUtmMedium(utmMedium: String?) {
            minevelSdk.userAttribute.setUtmMedium(utmMedium)
        }

        @JvmStatic
        override fun setUtmTerm(utmTerm: String?) {
            minevelSdk.userAttribute.setUtmTerm(utmTerm)
        }

        @JvmStatic
        override fun setUtmContent(utmContent: String?) {
            minevelSdk.userAttribute.setUtmContent(utmContent)
        }

        @JvmStatic
        override fun setUtmCampaign(utmCampaign: String?) {
            minevelSdk.userAttribute.setUtmCampaign(utmCampaign)
        }

        /**
         * The generic value is handed over as-is, and its type is not checked at this level.
         */
        @JvmStatic
        override fun <E> setUserAttribute(key: String, value: E?) {
            minevelSdk.userAttribute.setUserAttribute(key, value)
        }


        /**
         * Both attribution windows are expressed in seconds as a Long and go to the userEvent
         * component.
         */
        @JvmStatic
        override fun setAttributionWindow(seconds: Long) {
            minevelSdk.userEvent.setAttributionWindow(seconds)
        }

        @JvmStatic
        override fun setClickAttributionWindow(seconds: Long) {
            minevelSdk.userEvent.setClickAttributionWindow(seconds)
        }

        /**
         * Every logEvent overload forwards the same arguments to the matching overload on
         * userEvent. No defaults are filled in here, so logEvent("purchase", 9.99) becomes
         * userEvent.logEvent("purchase", 9.99).
         */
        @JvmStatic
        override fun logEvent(eventName: String) {
            minevelSdk.userEvent.logEvent(eventName)
        }

        @JvmStatic
        override fun logEvent(eventName: String, valueToSum: Double) {
            minevelSdk.userEvent.logEvent(eventName, valueToSum)
        }

        @JvmStatic
        override fun logEvent(eventName: String, eventInfo: JSONObject?) {
            minevelSdk.userEvent.logEvent(eventName, eventInfo)
        }

        @JvmStatic
        override fun logEvent(eventName: String, valueToSum: Double, valueToSumCurrency: String?) {
            minevelSdk.userEvent.logEvent(eventName, valueToSum, valueToSumCurrency)
        }

        @JvmStatic
        override fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?) {
            minevelSdk.userEvent.logEvent(eventName, eventInfo, valueToSum)
        }

        @JvmStatic
        override fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?, valueToSumCurrency: String?) {
            minevelSdk.userEvent.logEvent(eventName, eventInfo, valueToSum, valueToSumCurrency)
        }


        /**
         * Takes an untyped message and returns the push component's Boolean unchanged.
         */
        @JvmStatic
        override fun isMinevelPush(message: Any?): Boolean {
            return minevelSdk.push.isMinevelPush(message)
        }

        @JvmStatic
        override fun handlePushMessage(message: Any?): Boolean {
            return minevelSdk.push.handlePushMessage(message)
        }

        @JvmStatic
        override fun handlePushTokenUpdated() {
            minevelSdk.push.handlePushTokenUpdated()
        }

        /**
         * Unlike the other Push members, this call goes to MinevelSdk itself rather than to its
         * push component.
         */
        @JvmStatic
        override fun setNotificationListener(listener: NotificationListener) {
            minevelSdk.setNotificationListener(listener)
        }


        /**
         * Every member of the facade reads the instance through this getter.
         */
        private val minevelSdk: MinevelSdk
            get() = MinevelSdk.get()
    }


    /**
     * Constants are declared in the order None, Created, Configuring, Ready, Error.
     */
    enum class InitializationState {
        None,
        Created,
        Configuring,
        Ready,
        Error;

        companion object {
            /**
             * The setter is internal, so only code in this module can write lastError. Java reads
             * it as a static getter on InitializationState.
             */
            @JvmStatic
            var lastError: MinevelError? = null
                internal set
        }
    }
}
