/*
 * Copies the contents of the plain SharedPreferences with a given name and mode into the
 * SecuredSharedPreferences with the same name and mode, and then marks that name and mode as
 * recovered through SecurityUtil. startRecoverIfNecessary sends only the default SDK preferences
 * and two fixed names to recoverPreferences; any other name is marked done without copying. For
 * the default preferences, each known key has its own rule. JSON values are merged by recoverJson,
 * recoverCampaigns and recoverInboxes. In each merge the secure-side value is the base, and the
 * plain-side value only fills gaps or raises a status.
 */
package com.minevel.internal.util

import android.content.Context
import com.minevel.aiqua.sdk.CampaignParser
import com.minevel.aiqua.sdk.DeepLinkUtils
import com.minevel.aiqua.sdk.inapp.model.Campaign
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.common.security.SecuredSharedPreferences
import com.minevel.common.security.SecurityUtil
import com.syleza.sdk.AiqInbox
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Implements SecurityUtil.PreferenceRecoverUtil, and startRecoverIfNecessary is its only public
 * entry point.
 */
internal class PreferencesRecoverer : SecurityUtil.PreferenceRecoverUtil {

    /**
     * Reads every plain entry and stages chosen ones on one editor of the secure store. Nothing
     * reaches the secure store until the single apply at the end.
     */
    private fun recoverPreferences(context: Context, name: String, mode: Int) {
        val preferencesMap = context.getSharedPreferences(name, mode).all
        if (preferencesMap.isEmpty()) {
            // No preferences to recover. => no need to recover
            Loggers.d("no preferences to recover: %s", name)
            // The name and mode are marked done even though nothing was copied.
            SecurityUtil.setRecoverOrMigrationDone(context, name, mode)
            return
        }

        Loggers.d("start recover preferences: %s", name)
        // Reads from securePreferences in the loop below see only pre-recovery values, because the
        // editor's writes land only at apply.
        val securePreferences = SecuredSharedPreferences(context, name, mode)
        val editor = securePreferences.edit()
        // In the default SDK preferences, only the keys listed below are copied. Any other key is
        // logged and dropped.
        if (MinevelUtil.getDefaultPreferencesName(context) == name) {
            // Default SDK preferences. => all properties are well known
            for ((key, value) in preferencesMap) {
                when (key) {
                    "profileAsString",
                    "userDetailsAsString",
                        -> {
                        Loggers.d("start recover json: %s", key)
                        val secureJsonStr = securePreferences.getString(key, null)
                        val jsonStr = value as? String
                        // The secure JSON is the base, and keys found only in the plain JSON are
                        // added to it. If neither side parses, recoverJson returns null.
                        SecurityUtil.putEditorValue(editor, key, recoverJson(secureJsonStr, jsonStr))
                        Loggers.d("finish recover json: %s", key)
                    }

                    "lastGetUserDetailsTime" -> {
                        Loggers.d("clear last get user detail time: %s, %s", key, value)
                        // A Long 0 is stored whatever the old plain or secure value was.
                        SecurityUtil.putEditorValue(editor, key, (0).toLong())
                    }

                    "userIdCreateTime",
                    "QG_USER_ID",
                    "firstLaunchTime",
                        -> {
                        // For these three keys, the plain value overwrites any secure value,
                        // unlike the keys further down that keep the secure value.
                        SecurityUtil.putEditorValue(editor, key, value)

                        // key=QG_USER_ID
                        // If userId field before recovery is not -1 => keep it as userId_before_recovery
                        // Otherwise => we don't put userId_before_recovery
                        if ("QG_USER_ID" == key) {
                            // The -1 default marks the key as absent from the secure store. For
                            // example, secure QG_USER_ID 42 and plain 17 give QG_USER_ID=17 and
                            // userId_before_recovery=42.
                            val currentValue = securePreferences.getLong(key, -1)
                            if (currentValue != (-1).toLong()) {
                                SecurityUtil.putEditorValue(editor, "userId_before_recovery", currentValue)
                            }
                        }
                    }

                    "AIQ_INBOX" -> {
                        Loggers.d("start merge inbox status: %s", key)
                        val secureJsonStr = securePreferences.getString(key, null)
                        val jsonStr = value as? String
                        // Inbox statuses from both sides are combined; see recoverInboxes for how
                        // conflicts are settled.
                        SecurityUtil.putEditorValue(editor, key, recoverInboxes(secureJsonStr, jsonStr))
                        Loggers.d("finish merge inbox status: %s", key)
                    }

                    "campaignIdentifier" -> {
                        Loggers.d("start merge campaign history: %s", key)
                        val secureJsonStr = securePreferences.getString(key, null)
                        val jsonStr = value as? String
                        // The result is always a JSON array string, even if both inputs are null
                        // or fail to parse.
                        SecurityUtil.putEditorValue(editor, key, recoverCampaigns(secureJsonStr, jsonStr))
                        Loggers.d("finish merge campaign history: %s", key)
                    }

                    "clickAttributionWindow",
                    "attributionWindow",
                    "fep",
                    "install_referrer_updated",
                    "appId",
                        -> {
                        // A secure value that is already present wins, and the plain value is not
                        // copied.
                        if (securePreferences.contains(key)) {
                            // Overwritten already, ignore recover value
                            Loggers.d("ignore (existed): %s, %s", key, value)
                        } else {
                            SecurityUtil.putEditorValue(editor, key, value)
                        }
                    }

                    else ->
                        Loggers.d("ignore: %s, %s", key, value)
                }
            }
            // This is scheduled with a 1000 ms delay, and only for the default SDK preferences.
            MinevelUtil.runOnMainThread(1000L) {
                Loggers.d("start logging fcm token after main preferences recovered")
                DeepLinkUtils.logFcmToken(context)
            }
        } else {
            // Other SDK preferences. => all properties are unknown
            for ((key, value) in preferencesMap) {
                // Keys are unknown here, so each plain entry is copied only when the secure store
                // lacks that key.
                if (securePreferences.contains(key)) {
                    // Overwritten already, ignore recover value
                    Loggers.d("ignore (existed): %s, %s", key, value)
                } else {
                    SecurityUtil.putEditorValue(editor, key, value)
                }
            }
        }

        editor.apply()
        // The done mark is set only after apply has been called, on every path that copies
        // anything.
        SecurityUtil.setRecoverOrMigrationDone(context, name, mode)
        Loggers.d("finish recover preferences: %s", name)
    }

    /**
     * Returns the union of two JSON objects, and the first argument wins on key clashes. A string
     * that fails to parse counts as null. For example, {"a":1} and {"a":2,"b":3} give
     * {"a":1,"b":3}.
     */
    private fun recoverJson(
        jsonString: String?,
        originJsonString: String?,
    ): String? {
        var json: JSONObject? = null
        if (jsonString != null) {
            try {
                json = JSONObject(jsonString)
            } catch (t: Throwable) {
                Loggers.d(t, "parse json failed: %s", jsonString)
            }
        }

        var originJson: JSONObject? = null
        if (originJsonString != null) {
            try {
                originJson = JSONObject(originJsonString)
            } catch (t: Throwable) {
                Loggers.d(t, "parse origin json failed: %s", originJsonString)
            }
        }

        if (json == null) {
            // When the secure side is missing or unparseable, the plain object is returned
            // re-serialized, or null if it too is unusable.
            return originJson?.toString()
        }

        if (originJson == null) {
            return json.toString()
        }

        var key: String
        val keys = originJson.keys()
        while (keys.hasNext()) {
            key = keys.next() as String
            if (json.has(key)) {
                val value = json.get(key)
                Loggers.d("ignore json (existed): %s, %s", key, value)
            } else {
                val value = originJson.get(key)
                Loggers.d("put json: %s, %s", key, value)
                json.put(key, value)
            }
        }
        return json.toString()
    }

    /**
     * Merges two campaign collections keyed by campaign id. Each side may be stored as a JSON
     * object or a JSON array. Any other top-level JSON value leaves that side null.
     */
    private fun recoverCampaigns(
        jsonString: String?,
        originJsonString: String?,
    ): String {
        var campaigns: LinkedHashMap<Long, Campaign>? = null
        if (jsonString != null) {
            try {
                // nextValue only peeks at the top-level type, and the matching constructor then
                // parses the whole string again.
                when (JSONTokener(jsonString).nextValue()) {
                    is JSONObject -> campaigns = CampaignParser.parseCampaigns(JSONObject(jsonString))
                    is JSONArray -> campaigns = CampaignParser.parseCampaigns(JSONArray(jsonString))
                }
            } catch (t: Throwable) {
                Loggers.d(t, "parse json failed (campaign): %s", jsonString)
            }
        }
        var originCampaigns: LinkedHashMap<Long, Campaign>? = null
        if (originJsonString != null) {
            try {
                when (JSONTokener(originJsonString).nextValue()) {
                    is JSONObject -> originCampaigns = CampaignParser.parseCampaigns(JSONObject(originJsonString))
                    is JSONArray -> originCampaigns = CampaignParser.parseCampaigns(JSONArray(originJsonString))
                }
            } catch (t: Throwable) {
                Loggers.d(t, "parse origin json failed (campaign): %s", originJsonString)
            }
        }
        val mergedCampaigns: LinkedHashMap<Long, Campaign>
        // When both sides parsed, every secure campaign is kept. Campaigns found only in the plain
        // data are added after them.
        if (campaigns != null && originCampaigns != null) {
            mergedCampaigns = LinkedHashMap()
            // Merge all from campaigns
            for ((key, campaign) in campaigns) {
                val originCampaign = originCampaigns[key]
                if (originCampaign == null) {
                    Loggers.d("no need to recover campaign history: %d", key)
                } else {
                    Loggers.d("recover campaign history (merge): %d", key)
                    // The history is a union that drops duplicates, sorted ascending. For example,
                    // secure [5,3] and plain [3,9] give [3,5,9].
                    val campaignHistory: MutableSet<Long> = LinkedHashSet()
                    campaignHistory.addAll(campaign.history)
                    campaignHistory.addAll(originCampaign.history)
                    // This mutates the history list of the campaign object parsed from the secure
                    // string, which is then stored in the merged map.
                    campaign.history.clear()
                    campaign.history.addAll(campaignHistory.sorted() as? Collection<Long> ?: arrayListOf())
                }
                mergedCampaigns[key] = campaign
            }
            // Add all from originCampaigns not in campaigns
            for ((key, value) in originCampaigns) {
                // Because the secure entries were inserted first, map insertion order puts secure
                // ids before ids found only in the plain data.
                if (mergedCampaigns[key] == null) {
                    Loggers.d("recover campaign history (origin): %d", key)
                    mergedCampaigns[key] = value
                }
            }
        } else if (campaigns != null) {
            Loggers.d("no need to recover campaign history (all)")
            mergedCampaigns = campaigns
        } else if (originCampaigns != null) {
            Loggers.d("recover campaigns history (all)")
            mergedCampaigns = originCampaigns
        } else {
            Loggers.d("no need to recover campaign history (empty)")
            mergedCampaigns = LinkedHashMap()
        }

        val jsonArray = JSONArray()
        for (campaign in mergedCampaigns.values) {
            // The output is always a JSON array of campaign.toJson(), whatever shape the inputs
            // had.
            jsonArray.put(campaign.toJson())
        }
        return jsonArray.toString()
    }

    /**
     * Merges two JSON objects that map an inbox key to an inbox object. For a shared key, the
     * secure inbox is kept, but its status is raised to the plain one if that status has a higher
     * AiqInbox.Status ordinal.
     */
    private fun recoverInboxes(
        jsonString: String?,
        originJsonString: String?,
    ): String {
        var inboxes: JSONObject? = null
        if (jsonString != null) {
            try {
                inboxes = JSONObject(jsonString)
            } catch (t: Throwable) {
                Loggers.d(t, "parse json failed (inbox): %s", jsonString)
            }
        }

        var originInboxes: JSONObject? = null
        if (originJsonString != null) {
            try {
                originInboxes = JSONObject(originJsonString)
            } catch (t: Throwable) {
                Loggers.d(t, "parse origin json failed (inbox): %s", originJsonString)
            }
        }

        val mergedInboxes: JSONObject
        if (inboxes != null && originInboxes != null) {
            mergedInboxes = JSONObject()
            var status: AiqInbox.Status?
            var originStatus: AiqInbox.Status?
            var inbox: JSONObject?
            var originInbox: JSONObject?

            // Merge all from inboxes
            var key: String
            val keys = inboxes.keys()
            while (keys.hasNext()) {
                key = keys.next() as String
                inbox = inboxes.optJSONObject(key)
                // In the merge branch, non-object entries are dropped. When only one side parses,
                // that side is returned as is, with any such entries.
                if (inbox == null) {
                    continue
                }
                originInbox = originInboxes.optJSONObject(key)
                if (originInbox != null) {
                    status =
                        try {
                            AiqInbox.Status.valueOf(inbox.optString("status"))
                        } catch (t: Throwable) {
                            // A missing or unknown status name counts as UNREAD on either side.
                            AiqInbox.Status.UNREAD
                        }
                    originStatus =
                        try {
                            AiqInbox.Status.valueOf(originInbox.optString("status"))
                        } catch (t: Throwable) {
                            AiqInbox.Status.UNREAD
                        }
                    // The plain status replaces the secure one only when its ordinal is higher; on
                    // a tie or a lower ordinal, the secure status stays.
                    if (originStatus.ordinal > status.ordinal) {
                        // Use existing if status already be the same
                        Loggers.d("update inbox status from origin: %s, %s -> %s", key, status, originStatus)
                        inbox.put("status", originStatus.name)
                    }
                }
                mergedInboxes.put(key, inbox)
                Loggers.d("recover inbox: %s", key)
            }

            // Add all from originInboxes not in inboxes
            val originKeys = originInboxes.keys()
            while (originKeys.hasNext()) {
                key = originKeys.next() as String
                originInbox = originInboxes.optJSONObject(key) ?: continue
                // A plain inbox is added only when the secure side has no object under that key.
                if (inboxes.optJSONObject(key) == null) {
                    mergedInboxes.put(key, originInbox)
                    Loggers.d("recover inbox (origin): %s", key)
                }
            }
        } else if (inboxes != null) {
            Loggers.d("no need to recover inbox status (all)")
            mergedInboxes = inboxes
        } else if (originInboxes != null) {
            Loggers.d("recover inbox status (all)")
            mergedInboxes = originInboxes
        } else {
            Loggers.d("no need to recover inbox status (empty)")
            mergedInboxes = JSONObject()
        }
        return mergedInboxes.toString()
    }

    /**
     * Only the default SDK preferences name, "com.syleza.sdk.data_trackers" and "deep_link" are
     * recovered. Every other name is marked done with no data copied.
     */
    override fun startRecoverIfNecessary(
        context: Context,
        name: String,
        mode: Int,
    ) {
        if (name == MinevelUtil.getDefaultPreferencesName(context) ||
            name == "com.syleza.sdk.data_trackers" ||
            name == "deep_link"
        ) {
            recoverPreferences(context, name, mode)
        } else {
            Loggers.d("no need to recover preferences: %s", name)
            SecurityUtil.setRecoverOrMigrationDone(context, name, mode)
        }
    }

    companion object
}
