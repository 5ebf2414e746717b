package com.minevel.aiqua.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.minevel.common.MinevelLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * This class handles messages received from FCM
 * There are two types of notifications:
 *   silent push : This is a notification with 'events' data attached. All notification data is empty in this case.
 *   normal push : This is the rich push notification that can be displayed to the notification tray or in-app notifications
 *
 * @param context - The application context
 * @param silentPushHandler - The handler to handle silent push events
 */
class RemoteMessageHandler(private val context: Context,
                           private val silentPushHandler: SilentPushHandler
) {

    /**
     * By default, silent pushes are scheduled through JobScheduler.
     */
    constructor(context: Context) : this(context, SilentPushScheduler(context))

    /**
     * Check whether we can handle the message data from native FCM SDK
     *
     * @param messageData - Data field of native FCM message
     * @return true  - if message is silent push or normal push
     *         false - If message isn't silent push or normal push
     */
    fun canHandleRemoteData(messageData: Map<String, String>): Boolean {
        // Missing keys read as null, which fails both checks.
        return isSilentMessage(messageData["source"], messageData["type"], messageData["message"])
                || isNormalMessage(messageData["source"], messageData["type"], messageData["message"])
    }

    /**
     * Handle the remote message data
     *
     * @param messageData - Data field of native FCM message
     * @return true  - if message is processed successfully
     *         false - If message isn't processed
     */
    fun handleNativeData(messageData: Map<String, String>): Boolean {
        MinevelLogger.Loggers.d("remote message data from native: ${messageData}")
        val source = messageData["source"]
        val type = messageData["type"]
        val message = messageData["message"]

        // The silent check comes first and requires an absent or empty message, so both branches
        // can never match.
        return if (isSilentMessage(source, type, message)) {
            handleSilentEvents(messageData["events"])
            true
        } else if (message != null && isNormalMessage(source, type, message)){
            handleNormalPush(message)
            true
        } else {
            false
        }
    }

    /**
     * Check whether we can handle the message data from hybrid FCM SDKs such as Flutter and React Native
     *
     * @param messageData - Data field of hybrid FCM message
     * @return true  - if message is silent push or normal push
     *         false - If message isn't silent push or normal push
     */
    fun canHandleHybridData(messageData: String): Boolean {
        val messageJson: JSONObject = parseJson(messageData) ?: return false
        // optString returns "" for a missing key, never null, so absent fields reach the checks as
        // empty strings.
        val source = messageJson.optString("source")
        val type = messageJson.optString("type")
        val message: String = messageJson.optString("message")

        return if (isSilentMessage(source, type, message)) {
            true
        } else if (isQgPushMessage(messageData)) {
            true
        } else {
            isNormalMessage(source, type, message)
        }
    }

    /**
     * Handle the remote message data from hybrid SDKs
     *
     * @param messageData - Data field of hybrid FCM message
     * @return true  - if message is processed successfully
     *         false - If message isn't processed
     */
    fun handleHybridData(messageData: String): Boolean {
        val messageJson: JSONObject = parseJson(messageData) ?: return false
        val source = messageJson.optString("source")
        val type = messageJson.optString("type")
        val events = messageJson.optString("events")
        val message: String = messageJson.optString("message")

        return if (isSilentMessage(source, type, message)) {
            handleSilentEvents(events)
            true
        } else if (isQgPushMessage(messageData)) {
            // In this branch the whole payload is the notification message, not its "message"
            // field.
            handleNormalPush(messageData)
            true
        } else if (isNormalMessage(source, type, message)) {
            handleNormalPush(message)
            true
        } else {
            false
        }
    }


    /**
     * Check if the data key-value pairs contain the following key-value
     *
     * source - minevel
     * type - silent
     *
     * @param source The sender ID
     * @param type The type of the push
     * @param message The message payload
     * @return true - silent push is detected from the data filed
     *         false - silent push isn't detected from the data field
     */
    private fun isSilentMessage(source: String?, type: String?, message: String?) =
        (message == null || message.isEmpty())
                && source != null && type != null
                && source == "minevel" && type == "silent"

    /**
     * Check if the data key-value pairs contain the following key-value
     *
     * source - QG
     *
     * @param source The sender ID
     * @param type The type of the push
     * @param message The message payload
     * @return true - normal push is detected from the data filed
     *         false - normal push isn't detected from the data field
     */
    private fun isNormalMessage(source: String?, type: String?, message: String?) =
        isQgPushMessage(message) && source.isNullOrEmpty() && type.isNullOrEmpty()

    /**
     * Returns true only for valid JSON whose "source" is "QG" and whose "type" is anything but
     * "silent". A missing type counts as not silent.
     */
    private fun isQgPushMessage(message: String?): Boolean {
        if (message.isNullOrEmpty()) {
            return false
        }
        var isQGData = false
        try {
            val qgMessage = JSONObject(message)
            val id = qgMessage.optString("source")
            val type = qgMessage.optString("type")
            if (id == "QG") {
                isQGData = (type != "silent")
            }
        } catch (ex: JSONException) {
            // Malformed JSON is treated as "not a QG message" rather than as an error.
            MinevelLogger.Loggers.d("Failed to decode push message")
        }
        return isQGData
    }

    /**
     * Returns null on invalid JSON, so both hybrid entry points report false.
     */
    private fun parseJson(body : String): JSONObject? {
        return try {
             JSONObject(body)
        } catch (e : JSONException) {
            MinevelLogger.Loggers.d("Remote message data from hybrid SDK is not a valid JSON")
            null
        }
    }

    /**
     * Handle the silent push, schedule a job to process the silent push events
     *
     * @param events json - list of JSONObjects, sent as data through silent push
     */
    private fun handleSilentEvents(events: String?) {
        MinevelLogger.Loggers.d("Handle silent push events: $events")
        // Null or empty events are passed through as they are; the scheduler decides whether to
        // skip them.
        silentPushHandler.schedule(events)
    }

    /**
     * Handle the normal push, show notification to the notification tray
     *
     * @param messageData The data sent through normal push
     */
    private fun handleNormalPush(messageData: String) {
        MinevelLogger.Loggers.d("Handle normal push data: $messageData")
        val bundle = Bundle()
        // The payload is passed on as-is, without parsing, under the "message" extra.
        bundle.putString("message", messageData)

        val notificationIntent = Intent(context, NotificationJobIntentService::class.java)
        notificationIntent.action = "QG"
        notificationIntent.putExtras(bundle)
        NotificationJobIntentService.enqueueWork(
            context,
            notificationIntent
        )
    }

    companion object
}
