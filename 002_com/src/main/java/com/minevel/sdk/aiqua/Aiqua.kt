package com.minevel.sdk.aiqua

import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.sdk.AsyncResult
import com.syleza.sdk.AiqInbox
import org.json.JSONArray
import org.json.JSONObject

/**
 * A data container for holding all methods by Aiqua service.
 */
interface Aiqua {

    /**
     * Get all notification JSON data that is stored locally. It's used along side [MinevelPush.setNotificationListener].
     *
     * @return a JSON Array object containing all notification JSON data stored locally
     */
    fun getStoredNotifications(): JSONArray

    /**
     * Get all notification JSON data that is stored locally as a JSON String. It's used along side [MinevelPush.setNotificationListener].
     *
     * @return a JSON Array string containing all notification JSON data stored locally
     */
    fun getStoredNotificationString(): String

    /**
     * Enable locally notification storage.
     */
    fun enablePushNotificationStorage()

    /**
     * Set how many latest local notifications to store.
     *
     * @param maxNumStoredNotifications Number of maximum locally stored notifications
     */
    fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long)

    /**
     * Delete all locally stored notifications.
     */
    fun deleteStoredNotifications()

    /**
     * Delete a specified locally stored notification.
     *
     * @param index the index of the notification in the stored notifications
     */
    @SuppressWarnings("unused")
    fun deleteStoredNotificationAtIndex(index: Int)

    /**
     * A method for fetching personalized recommendation of a pre-defined scenario.
     *
     * The result will be as follows (i.e. *asyncResult.result*).
     *
     * ```
     * {
     *  "retCode": 0,
     *  "retMsg": "Normal Case",
     *  "product": [
     *   { "productid": "P004c", "tags": "female, 25-34" },
     *   { "productid": "P008e", "tags": "female, 25-34" },
     *   { "productid": "P009f", "tags": "female, 25-34" }
     *  ]
     * }
     * ```
     *
     * @param scenarioId Unique identifier of the pre-defined scenario retrieved from Aiqua
     * dashboard
     * @param queryParameters a JSON Object that could include all available parameters, params could be checked in Aiqua dashboard
     * @param asyncResult the object to return result obtained from a RESTful API request to Aiqua servers
     */
    @SuppressWarnings("unused")
    fun getRecommendationWithScenarioId(
        scenarioId: String, queryParameters: JSONObject, asyncResult: AsyncResult<JSONObject?>
    )

    /**
     * A method for fetching personalized recommendation of a pre-defined scenario with an additional productId.
     *
     * The result will be as follows (i.e. *asyncResult.result*).
     *
     * ```
     * {
     *  "retCode": 0,
     *  "retMsg": "Normal Case",
     *  "product": [
     *   { "productid": "P004c", "tags": "female, 25-34" },
     *   { "productid": "P008e", "tags": "female, 25-34" },
     *   { "productid": "P009f", "tags": "female, 25-34" }
     *  ]
     * }
     * ```
     * @param scenarioId Unique identifier of the pre-defined scenario retrieved from Aiqua
     * dashboard
     * @param productId Unique product identifier
     * @param queryParameters a JSON Object that could include all available parameters, params could be checked in Aiqua dashboard
     * @param asyncResult the object to return result obtained from a RESTful API request to Aiqua servers
     */
    @SuppressWarnings("unused")
    fun getRecommendationWithScenarioId(
        scenarioId: String, productId: String, queryParameters: JSONObject, asyncResult: AsyncResult<JSONObject?>
    )

    /**
     * A method for fetching personalized recommendation of a pre-defined scenario with a [RecommendationScenario].
     *
     * @param scenarioId Unique identifier of the pre-defined scenario retrieved from Aiqua dashboard
     */
    @SuppressWarnings("unused")
    fun getRecommendation(scenarioId: String): RecommendationScenario

    /**
     * Log when a recommended product is clicked by a user.
     *
     * @param scenarioId unique identifier of the pre-defined scenario retrieved from Aiqua dashboard
     * @param modelId the model used by a scenario.  This information can be retrieved from the recommended response.
     * @param productId product that the user clicked
     * @param recommendationId identifier of the recommendation
     */
    @SuppressWarnings("unused")
    fun logRecommendationClicked(scenarioId: String, modelId: String, productId: String, recommendationId: String)

    /**
     * Fetch inbox messages in the background thread.
     *
     * @param asyncResult object used to return no result for fetching inbox messages
     */
    @SuppressWarnings("unused")
    fun fetchInboxMessages(asyncResult: AsyncResult<Void?>)

    /**
     * Get available inboxes.
     *
     * @param getUnread include unread or not
     * @param getRead   include read or not
     * @param getDeleted include deleted or not
     *
     * @return an array of [AiqInbox] or an empty array
     */
    @SuppressWarnings("unused")
    fun getInboxes(getUnread: Boolean, getRead: Boolean, getDeleted: Boolean): Array<AiqInbox?>

    /**
     * Update local inbox limit, i.e. 100 latest inboxes.
     *
     * @param limit maximum number of local inbox limit
     */
    @SuppressWarnings("unused")
    fun updateInboxRecordLimit(limit: Int)

}
