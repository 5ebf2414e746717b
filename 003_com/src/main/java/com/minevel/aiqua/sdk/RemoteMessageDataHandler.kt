/*
 * Classifies remote message payloads, given either as a string map or as a JSON string, into
 * silent pushes and normal pushes, then dispatches them. A silent push passes its events string to
 * the injected SilentPushHandler. A normal push is wrapped in a bundle under the message key and
 * enqueued on NotificationJobIntentService with the QG action. Each is-check and its matching
 * handle method use the same private predicates in the same order, so an accepted payload is
 * always dispatched.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.minevel.common.MinevelLogger.Loggers
import org.json.JSONException
import org.json.JSONObject

class RemoteMessageDataHandler(
    private val context: Context,
    private val silentPushHandler: SilentPushHandler
) {
    /**
     * Uses SilentPushEventHandler, built on the same context, as the default silent handler.
     */
    constructor(context: Context) : this(context, SilentPushEventHandler(context))

    companion object {
        const val KEY_SOURCE = "source"
        const val KEY_TYPE = "type"
        const val KEY_MESSAGE = "message"
        const val KEY_EVENTS = "events"
        const val VALUE_MINEVEL = "minevel"
        const val VALUE_QG = "QG"
        const val VALUE_SILENT = "silent"
    }

    fun isMinevelPushData(data: Map<String, String>): Boolean {
        val source = data[KEY_SOURCE]
        val type = data[KEY_TYPE]
        val message = data[KEY_MESSAGE]
        return isSilentPushData(source, type, message) || isNormalPushData(source, type, message)
    }

    /**
     * Silent push data has the source "minevel", the type "silent", the events and no message;
     * its events are passed to the SilentPushHandler.
     * Normal push data has no source or type of its own and carries a message whose
     * source is QG; it is handled by NotificationJobIntentService.
     */
    fun handleRemoteMessageData(data: Map<String, String>): Boolean {
        Loggers.d("remote message data from native: $data")
        val source = data[KEY_SOURCE]
        val type = data[KEY_TYPE]
        val message = data[KEY_MESSAGE]
        if (isSilentPushData(source, type, message)) {
            handleSilentPush(data[KEY_EVENTS])
            return true
        } else if (message != null && isNormalPushData(source, type, message)){
            handleNormalPush(message)
            return true
        }
        return false
    }

    /**
     * Unlike the map form, this one also accepts a payload whose whole JSON is itself a QG
     * message. That case is checked between the silent and the nested-message cases.
     */
    fun isMinevelPushData(data: String): Boolean {
        val jsonObj = isValidJson(data) ?: return false
        // optString returns an empty string for absent keys, and the predicates treat that the
        // same as null.
        val source = jsonObj.optString(KEY_SOURCE)
        val type = jsonObj.optString(KEY_TYPE)
        val message = jsonObj.optString(KEY_MESSAGE)
        if (isSilentPushData(source, type, message)) {
            return true
        }
        if (isNormalPushMessage(data)) {
            return true
        }
        if (isNormalPushData(source, type, message)) {
            return true
        }
        return false
    }

    fun handleRemoteMessageData(data: String): Boolean {
        val jsonObj = isValidJson(data) ?: return false
        val source = jsonObj.optString(KEY_SOURCE)
        val type = jsonObj.optString(KEY_TYPE)
        val events = jsonObj.optString(KEY_EVENTS)
        val message = jsonObj.optString(KEY_MESSAGE)
        if (isSilentPushData(source, type, message)) {
            handleSilentPush(events)
            return true
        }
        if (isNormalPushMessage(data)) {
            // Here the entire payload string becomes the message extra, not just a nested message
            // field.
            handleNormalPush(data)
            return true
        }
        if (isNormalPushData(source, type, message)) {
            handleNormalPush(message)
            return true
        }
        return false
    }


    /**
     * Returns null instead of throwing when data is not a JSON object, so callers can bail out
     * with false.
     */
    private fun isValidJson(data: String): JSONObject? {
        var json: JSONObject? = null
        try {
            json = JSONObject(data)
        } catch (e: JSONException) {
            Loggers.d("Remote message data from hybrid SDK is not a valid JSON")
        }
        return json
    }

    private fun isSilentPushData(source: String?, type: String?, message: String?): Boolean {
        // Silent only when there is no message, the source is exactly "minevel" and the type is
        // exactly "silent".
        return message.isNullOrEmpty() && source != null && type != null
                && source == VALUE_MINEVEL && type == VALUE_SILENT
    }

    /**
     * Normal only when the message itself is a QG message and the outer payload sets neither
     * source nor type.
     */
    private fun isNormalPushData(source: String?, type: String?, message: String?): Boolean {
        return isNormalPushMessage(message) && source.isNullOrEmpty() && type.isNullOrEmpty()
    }

    private fun isNormalPushMessage(message: String?): Boolean {
        if (message.isNullOrEmpty()) return false
        try {
            val messageJson = JSONObject(message)
            val source = messageJson.optString(KEY_SOURCE)
            val type = messageJson.optString(KEY_TYPE)
            // For example, {"source":"QG","type":"silent"} gives false, while {"source":"QG"}
            // gives true because the missing type reads as an empty string.
            return source == VALUE_QG && type != VALUE_SILENT
        } catch (e: JSONException) {
            // just ignore this
            Loggers.d("Failed to decode push message")
        }
        return false
    }

    private fun handleSilentPush(events: String?) {
        Loggers.d("Handle silent push events: $events")
        silentPushHandler.handleSilentPush(events)
    }

    private fun handleNormalPush(message: String?) {
        Loggers.d("Handle normal push data: $message")
        val data = Bundle()
        data.putString(KEY_MESSAGE, message)
        // Uses the context given to the constructor, and the work is queued through the service
        // rather than processed inline here.
        val intent = Intent(context, NotificationJobIntentService::class.java)
        intent.action = VALUE_QG
        intent.putExtras(data)
        NotificationJobIntentService.enqueueWork(context, intent)
    }
}
