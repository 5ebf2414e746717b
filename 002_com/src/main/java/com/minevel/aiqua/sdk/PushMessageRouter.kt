package com.minevel.aiqua.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.minevel.common.MinevelLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * Sorts push payloads into silent, normal and legacy kinds; silent events go to the callback,
 * which by default schedules a job.
 */
class PushMessageRouter(private val context: Context, private val silentPushHandler: PushMessageRouter_Callback) {
    constructor(context: Context) : this(context, SilentPushJobScheduler(context)) {}


    private fun parseJson(data: String): JSONObject? {
        return try {
            JSONObject(data)
        } catch (e: JSONException) {
            MinevelLogger.d(e, "Remote message data from hybrid SDK is not a valid JSON")
            null
        }
    }

    /**
     * Determine whether it's a silent push message.
     *
     * @param source the source of the push message.
     * @param type the type of the push message.
     * @param message The message of the push message; it must be empty for a silent push.
     * @return TRUE if it's a silent push message.
     *         FALSE otherwise.
     */
    private fun isSilentPushMessage(source: String?, type: String?, message: String?): Boolean {
        // Equivalent to: message null or empty, source "minevel" and type "silent". A silent push
        // that carries any message text is not treated as silent.
        return !(!(message == null || message.isEmpty()) || source == null || type == null)
                && (source == "minevel" && type == "silent")
    }

    private fun isLegacyPushMessage(
        source: String?,
        type: String?,
        message: String?
    ): Boolean {
        // Legacy means the outer source and type are missing or empty while the nested message is
        // itself a JSON content push.
        return isNormalPushMessage(message) && (source == null || source.isEmpty()) && (type == null || type.isEmpty())
    }

    /**
     * Determine whether the payload JSON is a content push message (source "QG", type other than "silent").
     *
     * @param message The JSON string of the push message.
     * @return TRUE if it's a content push message.
     *         FALSE otherwise.
     */
    private fun isNormalPushMessage(message: String?): Boolean {
        if (message == null || message.isEmpty()) return false
        return try {
            val jsonObject = JSONObject(message)
            val source = jsonObject.optString("source")
            val type = jsonObject.optString("type")
            // optString gives "" for absent keys, so a missing type passes as non-silent while a
            // missing source fails.
            source == "QG" && type != "silent"
        } catch (e: JSONException) {
            MinevelLogger.d(e, "Failed to decode push message")
            false
        }
    }

    private fun handleSilentEvents(events: String?) {
        MinevelLogger.d("Handle silent push events: $events")
        silentPushHandler.scheduleEvents(events)
    }

    private fun handleNormalPush(message: String) {
        MinevelLogger.d("Handle normal push data: $message")
        val data = Bundle()
        data.putString("message", message)
        val pushMessageIntent = Intent(context, NotificationJobIntentService::class.java)
        pushMessageIntent.action = "QG"
        pushMessageIntent.putExtras(data)
        NotificationJobIntentService.enqueue(context, pushMessageIntent)
    }

    /**
     * Only classifies. SDK messages return true without being acted on, so callers can tell them
     * apart from other pushes.
     */
    fun handleRemoteMessage(data: Map<String, String?>): Boolean {
        val source = data["source"]
        val type = data["type"]
        val message = data["message"]
        if (isSilentPushMessage(source, type, message)) {
            // silent push message, ignore it in this layer.
            return true
        } else if (isLegacyPushMessage(source, type, message)) {
            // normal push message, ignore it in this layer.
            return true
        }
        return false
    }

    fun handleNativeMessage(data: Map<String, String?>): Boolean {
        MinevelLogger.d("remote message data from native: $data")
        val source = data["source"]
        val type = data["type"]
        val message = data["message"]
        if (isSilentPushMessage(source, type, message)) {
            val events = data["events"]
            handleSilentEvents(events)
            return true
        } else if (message != null && isLegacyPushMessage(source, type, message)) {
            handleNormalPush(message)
            return true
        }
        return false
    }

    fun isSdkMessage(data: String): Boolean {
        // Invalid JSON counts as not an SDK message rather than throwing.
        val jsonObject = parseJson(data) ?: return false
        val source = jsonObject.optString("source")
        val type = jsonObject.optString("type")
        // An absent message becomes "", which isSilentPushMessage accepts as empty.
        val message = jsonObject.optString("message")
        if (isSilentPushMessage(source, type, message)) {
            return true
        } else if (isNormalPushMessage(data)) {
            return true
        } else if (isLegacyPushMessage(source, type, message)) {
            return true
        }
        return false
    }

    fun handleRemoteData(data: String): Boolean {
        val jsonObject = parseJson(data) ?: return false
        val source = jsonObject.optString("source")
        val type = jsonObject.optString("type")
        // Absent events become "", which the scheduler skips.
        val events = jsonObject.optString("events")
        val message = jsonObject.optString("message")
        if (isSilentPushMessage(source, type, message)) {
            handleSilentEvents(events)
            return true
        } else if (isNormalPushMessage(data)) {
            // A top-level content push forwards the whole payload; the legacy branch forwards only
            // the nested message string.
            handleNormalPush(data)
            return true
        } else if (isLegacyPushMessage(source, type, message)) {
            handleNormalPush(message)
            return true
        }
        return false
    }
}
