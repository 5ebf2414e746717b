/*
 * Copies entries from a plain SharedPreferences file into a SecuredSharedPreferences file with the
 * same name and mode, then reports the name as done through
 * SecurityUtil.setRecoverOrMigrationDone. startRecoverIfNecessary decides whether a name is
 * recovered at all. recoverPreferences reads every plain entry, applies per-key rules to the
 * default preferences file and a fill-only-missing rule to other files, and writes everything
 * through one editor. The three merge helpers parse both sides without throwing and fall back to
 * whichever side parsed. After the default file is handled, an FCM token log is scheduled one
 * second later on the main thread.
 */
package com.minevel.internal.util

import android.content.Context
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.common.security.SecuredSharedPreferences
import com.minevel.common.security.SecurityUtil
import com.syleza.sdk.AiqInbox.Status
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Holds no state of its own; every call works only from the context, name and mode it is given.
 */
internal class PreferenceRecoverer : SecurityUtil.PreferenceRecoverUtil {
    /**
     * Only the default preferences name and the two listed names are recovered; any other name is
     * reported as done without its plain file being read.
     */
    override fun startRecoverIfNecessary(context: Context, name: String, mode: Int): Unit {
        when (name) {
            MinevelUtil.getDefaultPreferencesName(context),
            "com.syleza.sdk.data_trackers",
            "deep_link",
                -> recoverPreferences(context, name, mode)

            else -> {
                Loggers.d("no need to recover preferences: %s", name)
                SecurityUtil.setRecoverOrMigrationDone(context, name, mode)
            }
        }
    }

    private fun recoverPreferences(context: Context, name: String, mode: Int) {
        val shared = context.getSharedPreferences(name, mode)
        val all = shared.all
        // An empty plain file has nothing to copy, so the name is reported as done right away and
        // the secured file is not opened.
        if (all.isEmpty()) {
            Loggers.d("no preferences to recover: %s", name)
            SecurityUtil.setRecoverOrMigrationDone(context, name, mode)
            return
        }

        Loggers.d("start recover preferences: %s", name)

        // Opened with the same name and mode as the plain file. Reads below come from `recovered`,
        // while all writes are staged in the single editor and applied together at the end.
        val recovered = SecuredSharedPreferences(
            context, name, mode
        )
        val editor = recovered.edit()

        // The default file is the only one with per-key rules. Any key not named in the `when`
        // below is not copied at all, unlike the fill-only-missing handling of other files.
        if (MinevelUtil.getDefaultPreferencesName(context) == name) {
            for ((key, value) in all) {
                when (key) {
                    "profileAsString",
                    "userDetailsAsString",
                    -> {
                        Loggers.d("start recover json: %s", key)
                        val jsonStr = recovered.getString(key, null)
                        // A safe cast, so a non-string plain value becomes null and the merge then
                        // keeps only the secured JSON.
                        val originJsonStr = (value as? String)
                        val finalJsonStr = mergeJsonPreferences(jsonStr, originJsonStr)
                        SecurityUtil.putEditorValue(editor, key, finalJsonStr)
                        Loggers.d("finish recover json: %s", key)
                    }

                    "campaignIdentifier" -> {
                        Loggers.d("start merge campaign history: %s", key)

                        //common key between plain text & encrypted shared preferences
                        val jsonStr = recovered.getString(key, null)
                        val originJsonStr = (value as? String)
                        // The merge always returns a JSON array string, even when both stored
                        // values were objects, null or unreadable.
                        val finalJsonStr = mergeCampaignHistory(jsonStr, originJsonStr)
                        SecurityUtil.putEditorValue(editor, key, finalJsonStr)

                        Loggers.d("finish merge campaign history: %s", key)
                    }

                    "AIQ_INBOX" -> {
                        Loggers.d("start merge inbox status: %s", key)

                        val jsonStr = recovered.getString(key, null)
                        val originJsonStr = (value as? String)
                        val finalJsonStr = mergeInboxStatus(jsonStr, originJsonStr)
                        SecurityUtil.putEditorValue(editor, key, finalJsonStr)

                        Loggers.d("finish merge inbox status: %s", key)
                    }

                    "userIdCreateTime",
                    "QG_USER_ID",
                    "firstLaunchTime",
                    -> {
                        // For these three keys the plain value overwrites whatever the secured
                        // file holds.
                        SecurityUtil.putEditorValue(editor, key, value)
                        if (key == "QG_USER_ID") {
                            // Read from `recovered` before the editor is applied, so this is the
                            // secured id that the plain value replaces; -1 marks a missing id, and
                            // only a real id is saved under the backup key.
                            val newUserId = recovered.getLong(key, -1)
                            if (newUserId != -1L) {
                                SecurityUtil.putEditorValue(editor, "userId_before_recovery", newUserId)
                            }
                        }
                    }

                    "fep",
                    "clickAttributionWindow",
                    "attributionWindow",
                    "install_referrer_updated",
                    "appId",
                    -> {
                        // For these keys the secured value wins; the plain value only fills a key
                        // the secured file lacks.
                        if (recovered.contains(key)) {
                            Loggers.d("ignore (existed): %s, %s", key, value)
                        } else {
                            SecurityUtil.putEditorValue(editor, key, value)
                        }
                    }

                    "lastGetUserDetailsTime" -> {
                        // let it always make new request if required
                        Loggers.d("clear last get user detail time: %s, %s", key, value)
                        SecurityUtil.putEditorValue(editor, key, 0L)
                    }

                    else -> {
                        // Unlisted keys of the default file are logged and dropped.
                        Loggers.d("ignore: %s, %s", key, value)
                    }
                }
            }

            // log the fcm token once the main preferences are recovered
            MinevelUtil.runOnMainThread(1000L) { logFcmTokenAfterRecovery(context) }
        } else {
            // other preferences, use origin if possible
            for ((key, value) in all) {
                // Same fill-only-missing rule for the other two recovered files: existing secured
                // entries are never overwritten.
                if (recovered.contains(key)) {
                    Loggers.d("ignore (existed): %s, %s", key, value)
                } else {
                    SecurityUtil.putEditorValue(editor, key, value)
                }
            }
        }

        // One apply covers every staged key, and the name is reported as done only after it.
        editor.apply()
        SecurityUtil.setRecoverOrMigrationDone(context, name, mode)

        Loggers.d("finish recover preferences: %s", name)
    }

    /**
     * @param jsonString preferences json, which could be null or its json representation is actually a json array or corrupted
     * @param originJsonString original json, which could be null or its json representation is actually a json array or corrupted
     * @return merged json string representation
     */
    private fun mergeJsonPreferences(jsonString: String?, originJsonString: String?): String? {
        // A null string, an array or corrupted text all give null here, because only a JSON object
        // is accepted.
        val json = try {
            if (jsonString == null) null else JSONObject(jsonString)
        } catch (e: Throwable) {
            Loggers.d(e, "parse json failed: %s", jsonString)
            null
        }
        val originJson = try {
            if (originJsonString == null) null else JSONObject(originJsonString)
        } catch (e: Throwable) {
            Loggers.d(e, "parse origin json failed: %s", originJsonString)
            null
        }
        // Secured keys win and the origin only adds keys that are missing. Example: secured
        // {"a":1} with origin {"a":2,"b":3} gives {"a":1,"b":3}. If neither side parses, null is
        // returned.
        return when {
            json == null -> originJson?.toString()
            originJson == null -> json.toString()
            else -> {
                val iterator = originJson.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    if (json.has(key)) {
                        Loggers.d("ignore json (existed): %s, %s", key, json[key])
                    } else {
                        val value = originJson[key]
                        Loggers.d("put json: %s, %s", key, value)
                        json.put(key, value)
                    }
                }
                json.toString()
            }
        }
    }

    /**
     * @param jsonString campaign history json, which could be null or its json representation is an object or corrupted
     * @param originJsonString original json, which could be null or its json representation is an object or corrupted
     * @return merged and sorted json string representation
     */
    private fun mergeCampaignHistory(jsonString: String?, originJsonString: String?): String {
        val json: LinkedHashMap<Long, InAppContent>? = if (jsonString == null) null else try {
            // nextValue peeks at the top-level type so that both object and array forms go to the
            // matching toCampaignMap overload; any other top-level value, or a parse failure,
            // gives null.
            when (JSONTokener(jsonString).nextValue()) {
                is JSONObject -> InAppManager.toCampaignMap(JSONObject(jsonString))
                is JSONArray -> InAppManager.toCampaignMap(JSONArray(jsonString))
                else -> null
            }
        } catch (e: Throwable) {
            Loggers.d(e, "parse json failed (campaign): %s", jsonString)
            null
        }
        val originJson: LinkedHashMap<Long, InAppContent>? = if (originJsonString == null) null else try {
            when (JSONTokener(originJsonString).nextValue()) {
                is JSONObject -> InAppManager.toCampaignMap(JSONObject(originJsonString))
                is JSONArray -> InAppManager.toCampaignMap(JSONArray(originJsonString))
                else -> null
            }
        } catch (e: Throwable) {
            Loggers.d(e, "parse origin json failed (campaign): %s", originJsonString)
            null
        }
        // Both maps are keyed by campaign id.
        val merged: LinkedHashMap<Long, InAppContent> = when {
            //create merged map and return it
            json != null && originJson != null -> {
                // When both sides parsed, the result keeps the secured campaigns in their order,
                // followed by campaigns that exist only in the origin.
                val temp = LinkedHashMap<Long, InAppContent>()
                for ((k, v) in json) {
                    //get origin value by key
                    val originValue = originJson[k]
                    if (originValue == null) {
                        Loggers.d("no need to recover campaign history: %d", k)
                    } else {
                        Loggers.d("recover campaign history (merge): %d", k)
                        // The two display histories are joined through a LinkedHashSet to drop
                        // duplicates, then written back into the secured entry `v` itself and
                        // sorted. Example: secured [3,1] with origin [1,2] becomes [1,2,3].
                        val displayHistory = LinkedHashSet(v.displayHistory)
                        displayHistory.addAll(originValue.displayHistory)
                        v.displayHistory.clear()
                        v.displayHistory.addAll(displayHistory)
                        v.displayHistory.sort()
                    }
                    temp[k] = v
                }
                // Campaigns found only in the origin are appended unchanged.
                for ((k, v) in originJson) {
                    if (temp[k] == null) {
                        Loggers.d("recover campaign history (origin): %d", k)
                        temp[k] = v
                    }
                }
                temp
            }
            //return straight-forward
            json != null -> {
                Loggers.d("no need to recover campaign history (all)")
                json
            }
            originJson != null -> {
                Loggers.d("recover campaigns history (all)")
                originJson
            }
            else -> {
                Loggers.d("no need to recover campaign history (empty)")
                LinkedHashMap()
            }
        }
        // Only the InAppContent values are serialized, so the output is always a JSON array. With
        // nothing parsed on either side it is "[]".
        return JSONArray().apply { for (value in merged.values) this.put(value.toJson()) }.toString()
    }

    /**
     * @param jsonString inbox json, which could be null or its json representation is an object or corrupted
     * @param originJsonString original json, which could be null or its json representation is an object or corrupted
     * @return merged json string representation
     */
    private fun mergeInboxStatus(jsonString: String?, originJsonString: String?): String {
        // A null string, an array or corrupted text all give null here, because only a JSON object
        // is accepted.
        val json: JSONObject? = try {
            if (jsonString == null) null else JSONObject(jsonString)
        } catch (e: Throwable) {
            Loggers.d(e, "parse json failed (inbox): %s", jsonString)
            null
        }
        val originJson: JSONObject? = try {
            if (originJsonString == null) null else JSONObject(originJsonString)
        } catch (e: Throwable) {
            Loggers.d(e, "parse origin json failed (inbox): %s", originJsonString)
            null
        }
        val temp: JSONObject = when {
            // When both sides parsed, only entries whose values are JSON objects are carried over;
            // any other value on either side is dropped.
            json != null && originJson != null -> {
                val temp = JSONObject()
                for (key in json.keys()) {
                    val inbox = json.optJSONObject(key)
                    if (inbox != null) {
                        val originInbox = originJson.optJSONObject(key)
                        if (originInbox != null) {
                            //we will use the larger ordinal inbox status value as final
                            //in order to match user's operation
                            val jsonStatus = try {
                                // A missing or unknown status name counts as UNREAD on both sides,
                                // so an unreadable origin status never replaces a readable one
                                // that has a larger ordinal.
                                Status.valueOf(inbox.optString("status"))
                            } catch (e: Throwable) {
                                Status.UNREAD
                            }
                            val originJsonStatus = try {
                                Status.valueOf(originInbox.optString("status"))
                            } catch (e: Throwable) {
                                Status.UNREAD
                            }
                            // The origin status replaces the secured one only when its ordinal is
                            // strictly larger. The secured inbox object is changed in place.
                            if (originJsonStatus.ordinal > jsonStatus.ordinal) {
                                Loggers.d("update inbox status from origin: %s, %s -> %s", key, jsonStatus, originJsonStatus)
                                inbox.put("status", originJsonStatus.name)
                            }
                        }
                        temp.put(key, inbox)
                        Loggers.d("recover inbox: %s", key)
                    }
                }
                for (key in originJson.keys()) {
                    val originInbox = originJson.optJSONObject(key)
                    if (originInbox != null) {
                        // An origin inbox is also added when the secured side has a non-object
                        // value under the same key.
                        if (json.optJSONObject(key) == null) {
                            temp.put(key, originInbox)
                            Loggers.d("recover inbox (origin): %s", key)
                        }
                    }
                }
                temp
            }
            //return straight-forward
            json != null -> {
                Loggers.d("no need to recover inbox status (all)")
                json
            }
            originJson != null -> {
                Loggers.d("recover inbox status (all)")
                originJson
            }
            else -> {
                Loggers.d("no need to recover inbox status (empty)")
                JSONObject()
            }
        }
        // Always a JSON object string; "{}" when neither side parsed.
        return temp.toString()
    }

    /**
     * Run on the main thread one second after the default preferences file is recovered.
     */
    private fun logFcmTokenAfterRecovery(context: Context) {
        Loggers.d("start logging fcm token after main preferences recovered")
        SdkUtils.logFcmToken(context)
    }

    companion object
}
