package com.syleza.api

import android.app.Activity
import android.webkit.WebView
import com.minevel.aiqua.api.RecommendationScenario
import com.google.firebase.messaging.RemoteMessage
import com.syleza.sdk.Completion
import com.syleza.sdk.CompletionHandler
import com.syleza.sdk.DataTrackingConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-instance operations; the static entry points, including getInstance, are declared separately
 * in StaticAPI.
 */
interface InstanceAPI {
    fun getDataTrackingConfig(): DataTrackingConfig

    fun setDataTrackingConfig(dataTrackingConfig: DataTrackingConfig)

    fun enableGATrackingWithGAID(gaTrackerId: String)

    fun disableGATracking()

    fun hideInApp(activity: Activity)

    fun onStart()

    fun renewMinevelId()

    fun renewUserId()

    fun enablePushNotificationStorage()

    fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long)

    /**
     * Stored notifications are exposed both as a parsed JSONArray and as a String.
     */
    fun getStoredNotifications(): JSONArray

    fun getStoredNotificationString(): String

    fun deleteStoredNotifications()

    fun deleteNotificationAtIndex(index: Int)

    fun onStop()

    fun setUserId(userId: String?)

    fun setName(name: String?)

    fun setFirstName(firstName: String?)

    fun setLastName(lastName: String?)

    fun setCity(city: String?)

    fun setEmail(email: String?)

    /**
     * Birth date is set one field at a time as plain Int values; these signatures carry no range
     * or calendar check.
     */
    fun setDayOfBirth(day: Int)

    fun setMonthOfBirth(month: Int)

    fun setYearOfBirth(year: Int)

    fun setPhoneNumber(phoneNo: String?)

    fun setUtmSource(utmSource: String?)

    fun setUtmMedium(utmMedium: String?)

    fun setUtmTerm(utmTerm: String?)

    fun setUtmContent(utmContent: String?)

    fun setUtmCampaign(utmCampaign: String?)

    /**
     * E is inferred per call and the value may be null, so no single type is enforced for a given
     * key.
     */
    fun <E> setCustomUserParameter(key: String, value: E?)

    /**
     * This general window and the click window below are set separately, both in seconds.
     */
    fun setAttributionWindow(seconds: Long)

    fun setClickAttributionWindow(seconds: Long)

    fun logEvent(eventName: String)

    fun logEvent(eventName: String, valueToSum: Double)

    fun logEvent(eventName: String, eventInfo: JSONObject?)

    /**
     * Only overload taking a non-null eventInfo together with a converted name and an explicit
     * attribution flag; the shorter overloads expose neither.
     */
    fun logEvent(
        eventName: String, eventInfo: JSONObject, valueToSum: Double?,
        valueToSumCurrency: String?, convertedName: String?, attributionEnabled: Boolean
    )

    fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?)

    fun logEvent(eventName: String, eventInfo: JSONObject?, valueToSum: Double?, valueToSumCurrency: String?)

    fun logEvent(eventName: String, valueToSum: Double, valueToSumCurrency: String?)

    fun flush()

    fun disableLocationTracking()

    fun addJavaScriptInterface(webView: WebView)

    fun getRecommendationForModelUserToProduct(completion: Completion)

    fun getRecommendationForModelUserToProductWithFilter(category: String?, subCategory: String?, subSubCategory: String?, completion: Completion)

    /**
     * @deprecated Use [.getRecommendationWithScenarioId] that allows to specify a productId for non-userid related scenarios
     * @param scenarioId
     * @param queryParameters
     * @param completion
     */
    fun getRecommendationWithScenarioId(scenarioId: String?, queryParameters: JSONObject?, completion: Completion)


    /**
     * @deprecated Use [.getRecommendationWithScenarioId] that allows to specify a productId for non-userid related scenarios
     * @param scenarioId
     * @param queryParameters
     * @param completion
     */
    fun getRecommendationWithScenarioId(scenarioId: String?, queryParameters: JSONObject?, completion: CompletionHandler)


    /**
     * Recommend products by scenario with a productId. This is used by scenarios that require a productId such as Product Detail Page
     * @param scenarioId: Recommendation scenario id
     * @param productId: product id
     * @param queryParameters: Query parameters such as excludedProducts, parameterized recommendation
     * @param completion: CompletionHandler
     */
    fun getRecommendationWithScenarioId(scenarioId: String?, productId: String?, queryParameters: JSONObject?, completion: CompletionHandler)

    /**
     * Returns a RecommendationScenario directly instead of reporting through a Completion or
     * CompletionHandler like the calls above.
     */
    fun getRecommendation(scenarioId: String): RecommendationScenario
    fun logRecommendationClicked(
        scenarioId: String,
        modelId: String,
        productId: String,
        recommendationId: String
    )

    /**
     * Same as the overload above except that modelId is a Long.
     */
    fun logRecommendationClicked(
        scenarioId: String,
        modelId: Long,
        productId: String,
        recommendationId: String
    )

    fun hideInAppCampaigns()

    /**
     * Handles a remote message receives from FCM and triggers a notification
     * This method can be called when it is unsure if a message is an Minevel FCM message or not.
     *
     *  @param message the remote message that this QG instance will handle if it is an Minevel FCM
     *
     * @return returns true if the message was successfully handled, false otherwise
     */
    fun handleRemoteMessage(message: RemoteMessage): Boolean


    /**
     * Utility method to check if a FCM Remote Message is an Minevel push
     *
     * @return true if message is an Minevel push, false otherwise
     */
    fun isMinevelPush(message: Any): Boolean

    /**
     * Return the Minevel User ID for this QG instance.
     *
     * @return the Minevel User ID for this QG instance.
     */
    fun getMinevelId(): String

    fun getTrackerId(): String

    fun enablePushBooster()
}
