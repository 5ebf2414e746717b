/*
 * Copies values from a plain SharedPreferences file into a SecuredSharedPreferences file of the
 * same name and mode, then marks that file as done through SecurityUtil.setRecoverOrMigrationDone.
 * startRecoverIfNecessary copies only three files: the default preferences file,
 * "com.syleza.sdk.data_trackers" and "deep_link"; any other file is only marked done. In the
 * default file each known key has its own rule: keep the secured value, take the plain value,
 * reset to zero, or merge JSON, campaign history or inbox state through the private helpers. Other
 * files copy just the keys the secured store lacks. All writes go through one editor, which is
 * applied once before the file is marked done.
 */
package com.minevel.internal.util

import android.content.Context
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.common.security.SecuredSharedPreferences
import com.minevel.common.security.SecurityUtil
import com.minevel.common.security.SecurityUtil.PreferenceRecoverUtil
import com.syleza.sdk.AiqInbox.Status
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class PreferenceRecoverUtilImpl : PreferenceRecoverUtil {

    companion object {
        /**
         * Key under which the secured QG_USER_ID value from before recovery is stored, written
         * only when the secured store held one.
         */
        const val USER_DETAIL_USER_ID_BEFORE_RECOVERY = "userId_before_recovery"
    }

    override fun startRecoverIfNecessary(context: Context, name: String, mode: Int) {
        // The default name comes from MinevelUtil at call time, so only these three names lead to
        // copying.
        val needToRecover = name == MinevelUtil.getDefaultPreferencesName(context) ||
            name == "com.syleza.sdk.data_trackers" ||
            name == "deep_link"

        if (needToRecover) {
            recoverPreferences(context, name, mode)
        } else {
            Loggers.d("no need to recover preferences: %s", name)
            // The file is marked done without its contents ever being read.
            SecurityUtil.setRecoverOrMigrationDone(context, name, mode)
        }
    }

    private fun recoverPreferences(context: Context, name: String, mode: Int) {
        val originalPreferences = context.getSharedPreferences(name, mode)
        // Snapshot of every key and value in the plain file, used as the source for all rules
        // below.
        val originalContent = originalPreferences.all
        // An empty plain file is marked done at once, and the secured store is never opened.
        if (originalContent.isEmpty()) { // nothing to recover
            Loggers.d("no preferences to recover: %s", name)
            SecurityUtil.setRecoverOrMigrationDone(context, name, mode)
            return
        }

        Loggers.d("start recover preferences: %s", name)

        // In the loop below, reads go to securedPreferences and writes are queued on editor, so
        // contains and get calls check the secured store's own values.
        val securedPreferences = SecuredSharedPreferences(context, name, mode)
        val editor = securedPreferences.edit()

        if (MinevelUtil.getDefaultPreferencesName(context) == name) {

            for ((key, originValue) in originalContent) {
                when (key) {
                    // keep existing secured values, recover only missing ones
                    "clickAttributionWindow",
                    "attributionWindow",
                    "fep",
                    "appId",
                    "install_referrer_updated"
                    -> {
                        // For these keys an existing secured value wins, and the plain value only
                        // fills a gap.
                        if (securedPreferences.contains(key)) {
                            Loggers.d("ignore (existed): %s, %s", key, originValue)
                        } else {
                            SecurityUtil.putEditorValue(editor, key, originValue)
                        }
                    }

                    // origin values always win
                    "userIdCreateTime",
                    "QG_USER_ID",
                    "firstLaunchTime"
                    -> {
                        // For these keys the plain value always overwrites the secured one.
                        SecurityUtil.putEditorValue(editor, key, originValue)

                        if ("QG_USER_ID" == key) {
                            // remember the user id that was stored before recovery
                            val originUserId = securedPreferences.getLong(key, -1)
                            if (originUserId != -1L) {
                                SecurityUtil.putEditorValue(editor, USER_DETAIL_USER_ID_BEFORE_RECOVERY, originUserId)
                            }
                        }
                    }

                    "lastGetUserDetailsTime"
                    -> {
                        Loggers.d("clear last get user detail time: %s, %s", key, originValue)
                        // Reset to 0L whatever either store held.
                        SecurityUtil.putEditorValue(editor, key, 0L) // clear this value
                    }

                    "profileAsString",
                    "userDetailsAsString"
                    -> {
                        Loggers.d("start recover json: %s", key)
                        // The secured JSON is the base. If the plain value is not a String, the
                        // cast gives null and the secured JSON is kept as it is.
                        SecurityUtil.putEditorValue(editor, key, recoverJsonObject(securedPreferences.getString(key, null), originValue as? String))
                        Loggers.d("finish recover json: %s", key)
                    }

                    "campaignIdentifier"
                    -> {
                        Loggers.d("start merge campaign history: %s", key)
                        SecurityUtil.putEditorValue(editor, key, mergeCampaigns(securedPreferences.getString(key, null), originValue as? String))
                        Loggers.d("finish merge campaign history: %s", key)
                    }

                    "AIQ_INBOX"
                    -> {
                        Loggers.d("start merge inbox status: %s", key)
                        SecurityUtil.putEditorValue(editor, key, mergeInbox(securedPreferences.getString(key, null), originValue as? String))
                        Loggers.d("finish merge inbox status: %s", key)
                    }

                    else -> {
                        // Any other key in the default file is dropped, not copied.
                        Loggers.d("ignore: %s, %s", key, originValue)
                    }
                }
            }

            // Runs on the main thread with a delay of 1000, after the loop has queued the writes.
            MinevelUtil.runOnMainThread(1000) {
                val ctx = context

                Loggers.d("start logging fcm token after main preferences recovered")
                Utility.logFcmId(ctx)
            }
        } else {

            // Files other than the default one copy only keys missing from the secured store, so
            // existing secured values are never overwritten.
            for ((key, originValue) in originalContent) {
                if (securedPreferences.contains(key)) {
                    Loggers.d("ignore (existed): %s, %s", key, originValue)
                } else {
                    SecurityUtil.putEditorValue(editor, key, originValue)
                }
            }
        }

        // One apply for every queued write, and only after that is the file marked done.
        editor.apply()

        SecurityUtil.setRecoverOrMigrationDone(context, name, mode)

        Loggers.d("finish recover preferences: %s", name)
    }

    /**
     * Merges two JSON object strings, with keys from jsonString winning. Example: {"a":1} and
     * origin {"a":2,"b":3} give {"a":1,"b":3}. A side that fails to parse counts as null. Returns
     * null only when both sides are null.
     */
    private fun recoverJsonObject(jsonString: String?, originJsonString: String?): String? {
        val json = try {
            if (jsonString != null) JSONObject(jsonString) else null
        } catch (t: Throwable) {
            Loggers.d(t, "parse json failed: %s", jsonString)
            null
        }

        val originJson = try {
            if (originJsonString != null) JSONObject(originJsonString) else null
        } catch (t: Throwable) {
            Loggers.d(t, "parse origin json failed: %s", originJsonString)
            null
        }

        // If the secured JSON is missing or invalid, the plain JSON is returned whole.
        if (json == null) {
            return originJson?.toString()
        }

        if (originJson == null) {
            return json.toString()
        }

        val originKeys = originJson.keys()
        while (originKeys.hasNext()) {
            val key = originKeys.next()
            if (json.has(key)) {
                Loggers.d("ignore json (existed): %s, %s", key, json[key])
            } else {
                val value = originJson[key]
                Loggers.d("put json: %s, %s", key, value)
                json.put(key, value)
            }
        }

        return json.toString()
    }

    /**
     * Returns a JSON array string that is never null. If both sides are missing or unusable, the
     * result is "[]". Each side may be stored as a JSON object or a JSON array.
     */
    private fun mergeCampaigns(jsonString: String?, originJsonString: String?): String {
        val campaigns = try {
            if (jsonString != null) {
                // nextValue only detects the top-level type, and the string is then parsed again
                // as that type. A string, number or other value at the top level gives null.
                when (JSONTokener(jsonString).nextValue()) {
                    is JSONObject -> InAppManager.loadCampaignsHistory(JSONObject(jsonString))
                    is JSONArray -> InAppManager.loadCampaignsHistory(JSONArray(jsonString))
                    else -> null
                }
            } else {
                null
            }
        } catch (t: Throwable) {
            Loggers.d(t, "parse json failed (campaign): %s", jsonString)
            null
        }

        val originCampaigns = try {
            if (originJsonString != null) {
                when (JSONTokener(originJsonString).nextValue()) {
                    is JSONObject -> InAppManager.loadCampaignsHistory(JSONObject(originJsonString))
                    is JSONArray -> InAppManager.loadCampaignsHistory(JSONArray(originJsonString))
                    else -> null
                }
            } else {
                null
            }
        } catch (t: Throwable) {
            Loggers.d(t, "parse origin json failed (campaign): %s", originJsonString)
            null
        }

        // Secured campaigns come first, in their own order, and plain-only campaign ids are
        // appended after them.
        val retCampaigns = if (campaigns != null && originCampaigns != null) {
            val merged = linkedMapOf<Long, InAppContent>()
            for ((key, value) in campaigns) {
                val originValue = originCampaigns[key]
                if (originValue == null) {
                    Loggers.d("no need to recover campaign history: %d", key)
                } else {
                    Loggers.d("recover campaign history (merge): %d", key)

                    // merge values
                    val times = linkedSetOf<Long>()
                    times.addAll(value.displayHistory)
                    times.addAll(originValue.displayHistory)

                    value.displayHistory.clear()
                    value.displayHistory.addAll(times)
                    value.displayHistory.sort()
                }

                merged[key] = value
            }

            for ((key, value) in originCampaigns) {
                // Any id already in merged came from the secured side, which keeps its merged
                // history.
                if (merged[key] == null) {
                    Loggers.d("recover campaign history (origin): %d", key)
                    merged[key] = value
                }
            }

            merged
        } else if (campaigns != null) {
            Loggers.d("no need to recover campaign history (all)")
            campaigns
        } else if (originCampaigns != null) {
            Loggers.d("recover campaigns history (all)")
            originCampaigns
        } else {
            Loggers.d("no need to recover campaign history (empty)")
            linkedMapOf()
        }

        // The output is always an array, whatever shape either input had.
        val jsonArray = JSONArray()
        retCampaigns.values.forEach {
            jsonArray.put(it.toJsonObject())
        }

        return jsonArray.toString()
    }

    /**
     * Merges inbox maps stored as JSON objects of objects, with secured entries as the base. A
     * status that is missing or unknown counts as UNREAD. The status that comes later in the
     * Status enum wins.
     */
    private fun mergeInbox(jsonString: String?, originJsonString: String?): String {
        val inboxes = try {
            if (jsonString != null) JSONObject(jsonString) else null
        } catch (t: Throwable) {
            Loggers.d(t, "parse json failed (inbox): %s", jsonString)
            null
        }

        val originInboxes = try {
            if (originJsonString != null) JSONObject(originJsonString) else null
        } catch (t: Throwable) {
            Loggers.d(t, "parse origin json failed (inbox): %s", originJsonString)
            null
        }

        val retInboxes = if (inboxes != null && originInboxes != null) {
            val merged = JSONObject()
            inboxes.keys().forEach { key ->
                val value = inboxes.optJSONObject(key)
                // When both sides are present, entries that are not objects are dropped. When only
                // one side is present, it is returned unchanged.
                if (value != null) {

                    val originValue = originInboxes.optJSONObject(key)
                    if (originValue != null) {
                        // check status
                        val status = runCatching { Status.valueOf(value.optString("status")) }.getOrDefault(Status.UNREAD)
                        val statusOrigin = runCatching { Status.valueOf(originValue.optString("status")) }.getOrDefault(Status.UNREAD)

                        // The plain status replaces the secured status only when it is declared
                        // later in Status, so a status never moves back to an earlier constant.
                        if (statusOrigin.ordinal > status.ordinal) {
                            Loggers.d("update inbox status from origin: %s, %s -> %s", key, status, statusOrigin)
                            value.put("status", statusOrigin.name)
                        }
                    }

                    merged.put(key, value)
                    Loggers.d("recover inbox: %s", key)
                }
            }

            // Adds plain entries whose key has no object on the secured side.
            originInboxes.keys().forEach { key ->
                val originValue = originInboxes.optJSONObject(key)
                if (originValue != null) {

                    val value = inboxes.optJSONObject(key)
                    if (value == null) {
                        merged.put(key, originValue)
                        Loggers.d("recover inbox (origin): %s", key)
                    }
                }
            }

            merged
        } else if (inboxes != null) {
            Loggers.d("no need to recover inbox status (all)")
            inboxes
        } else if (originInboxes != null) {
            Loggers.d("recover inbox status (all)")
            originInboxes
        } else {
            Loggers.d("no need to recover inbox status (empty)")
            JSONObject()
        }

        // Never null: if both sides are missing, the result is "{}".
        return retInboxes.toString()
    }
}
