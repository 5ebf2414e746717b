package com.minevel.sdk.aiqua

import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.sdk.AsyncResult
import com.syleza.sdk.AiqInbox
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry points for stored push notifications, recommendations and the message inbox. Calls that
 * return a value, such as getStoredNotifications, getRecommendation and getInboxes, hand back
 * their result directly. Calls that take an AsyncResult deliver their result later through it.
 * fetchInboxMessages reports through an AsyncResult<Void>, which carries no data, so callers read
 * the refreshed records with getInboxes once it completes. Stored notifications and inbox records
 * are capped by different setters with different types: setMaxNumStoredNotifications takes a Long
 * and updateInboxRecordLimit takes an Int. The two getRecommendationWithScenarioId overloads
 * differ in arity, so passing a null productId still selects the four-argument form.
 */
interface Aiqua {

    /**
     * Returns a JSON array containing the stored push notifications.
     *
     * @return A JSON array containing the stored push notifications.
     */
    fun getStoredNotifications(): JSONArray

    /**
     * Returns the stored push notifications as a string.
     *
     * @return A string representation of the stored push notifications.
     */
    fun getStoredNotificationString(): String

    /**
     * Enables the storage of push notifications.
     * After enabling this feature, the library will automatically store the payload of incoming push notifications.
     * Please note that push notifications will only be stored after the user clicks on them,
     * not simply after they are received.
     */
    fun enablePushNotificationStorage()

    /**
     * Set the maximum number of push notifications that can be stored on the device. When the stored
     * number exceeds the maximum amount of storage, the push notifications will be overwritten,
     * starting with the oldest ones and older push notifications will be removed.
     * :param: maxNumStoredNotifications The maximum number of push notifications to store on the device.
     */
    fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long)

    /**
     * Delete all stored push notifications.
     */
    fun deleteStoredNotifications()

    /**
     * Delete the stored push notification at the specified index.
     * If the index is out of bounds, this function does nothing.
     * @param index The index of the stored push notification to delete.
     */
    fun deleteStoredNotificationAtIndex(index: Int)

    /**
     * Retrieves a recommendation based on the given scenario ID, which must match the one created on the Minevel dashboard.
     * The scenario is returned asynchronously as a JSONObject.
     *
     * @param scenarioId      The ID of the recommendation scenario, which must be created via the Minevel dashboard.
     * @param queryParameters A JSONObject containing parameters for the recommended products query.
     *                        For more information on the available parameters, refer to the Minevel Recommendation REST APIs.
     * @param asyncResult     An AsyncResult that will receive the recommendation data as a JSONObject.
     *                        If the recommendation data is not available or the scenario ID is invalid, the JSONObject will be null.
     */
    fun getRecommendationWithScenarioId(
        scenarioId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject?>
    )

    /**
     * Retrieves a recommendation based on the given scenario ID, which must match the one created on the Minevel dashboard.
     * The scenario is returned asynchronously as a JSONObject. Optional product information can be included to personalize the recommendation.
     *
     * @param scenarioId      The ID of the recommendation scenario, which must be created via the Minevel dashboard.
     * @param productId       Optional product information formatted as a string. This should be a single item ID or an array of product IDs in JSON.example:["abc_123","abc_456"]
     * @param queryParameters A JSONObject containing parameters for the recommended products query.
     *                        For more information on the available parameters, refer to the Minevel Recommendation REST APIs.
     * @param asyncResult     An AsyncResult that will receive the recommendation data as a JSONObject.
     *                        If the recommendation data is not available or the scenario ID is invalid, the JSONObject will be null.
     */
    fun getRecommendationWithScenarioId(
        scenarioId: String?,
        productId: String?,
        queryParameters: JSONObject?,
        asyncResult: AsyncResult<JSONObject?>
    )

    /**
     * Retrieves a recommendation with the given scenario ID, which should match the one created on the Minevel dashboard.
     * The scenario is returned synchronously as a Recommendation object.
     * @param scenarioId The ID of the recommendation scenario, which should be created via the Minevel dashboard.
     * @return A Recommendation object.
     */
    fun getRecommendation(scenarioId: String): RecommendationScenario

    /**
     * Logs a recommendation click.
     *
     * If the product ID can be found in the push notification payload's QG information,
     * it will be used automatically. Otherwise, you should provide it manually.
     * Alternatively, if the modal ID can be found in the push notification payload's QG information,
     * it will be recorded automatically. Otherwise, it is optional, but we recommend providing it manually to optimize your recommendation system.
     * If you are unsure whether you have sent the product ID or modal ID to our backend,
     * you should call the Minevel Recommendation REST APIs, which are available via the Minevel Panel.
     *
     * NOTE: This function *must* be used in the push notification click callback to track whether the user clicked on the recommended product.
     *
     * @param scenarioId       The ID of the recommendation scenario, which should be created via the Minevel dashboard.
     * @param modelId          The model ID used for the recommendation.
     * @param productId        The ID of the product for recommendation.
     * @param recommendationId The unique ID for the recommendation request.
     */
    fun logRecommendationClicked(
        scenarioId: String,
        modelId: String,
        productId: String,
        recommendationId: String
    )

    /**
     * Fetches the latest Inbox messages from the server and updates the local database.
     * This function will notify [AiQuaInboxStatusListener] that inbox is available.
     */
    fun fetchInboxMessages(asyncResult: AsyncResult<Void>)


    /**
     * Retrieves the list of inboxes currently stored in the local database.
     * Each inbox represents a message received via push notification. The returned array
     * can be filtered by message status (unread, read, or deleted), allowing developers
     * to display only specific types of messages in the UI. The list reflects the current
     * number of records stored in the database and updates as new messages are fetched,
     * read, or deleted. Developers should call this function to populate or refresh
     * inbox-related views.
     *
     * @param getUnread  True to include unread messages; false to exclude them.
     * @param getRead    True to include read messages; false to exclude them.
     * @param getDeleted True to include deleted messages; false to exclude them.
     *                   If this parameter is false, deleted records will always be excluded.
     *
     * @return An array of AiqInbox objects currently available in the database,
     *         optionally filtered according to the provided flags.
     */
    fun getInboxes(
        getUnread: Boolean,
        getRead: Boolean,
        getDeleted: Boolean
    ): Array<AiqInbox>

    /**
     * Updates the maximum number of inbox records that can be stored in the database.
     * When new inboxes are fetched and the total exceeds this limit, older records
     * will be automatically deleted.
     *
     * @param limit The maximum number of records to keep in the database.
     */
    fun updateInboxRecordLimit(limit: Int)
}
