/*
 * Records incoming deep links as analytics events and keeps recent links so their attribution
 * parameters can be supplied later. handleDeepLink rewrites the URI (ad click ids and campaign
 * shorthands become utm parameters, and a configured field is copied to asi), logs an
 * aiq_deep_link_redirected event and, when an attribution window is set, stores a DeepLinkRecord.
 * Records live as a set of JSON strings in their own preference file. Each read drops records
 * older than the window and merges the rest, newest first, into one payload that stays cached in
 * memory until the oldest kept record expires. The cache fields are written only under the
 * instance lock, and the nested synchronized calls rely on monitors being reentrant.
 */
package com.minevel.internal.data

import android.content.Context
import android.net.Uri
import com.minevel.aiqua.sdk.Constants.DEEP_LINK_ATTRIBUTION_PARAMS
import com.minevel.aiqua.sdk.Constants.DEEP_LINK_TRACK_PARAMS
import com.minevel.aiqua.sdk.Constants.UNIVERSAL_ANALYTICS_LINK_TRACK_PARAMS
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.sdk.Minevel
import org.json.JSONObject

class DeepLinkTracker {

    companion object {
        const val DEFAULT_DEEP_LINK_ATTRIBUTION_WINDOW = 0L
        /**
         * A separate preference file, so clearDeepLinkRecords can wipe the whole file without
         * touching other settings.
         */
        const val PREFERENCES_NAME = "deep_link"
        const val PREFERENCE_DEEP_LINK_RECORDS = "deep_link_records"
    }

    /**
     * Moves the stored launch time into memory before overwriting it, so lastAppLaunchedTime holds
     * the launch before this one, which is then reported with each deep link.
     */
    fun handleAppLaunched(context: Context) {
        val appLaunchedTime = System.currentTimeMillis()
        val prefs = PreferenceRepository(context)
        lastAppLaunchedTime = prefs.appLaunchedTime
        prefs.appLaunchedTime = appLaunchedTime
        Loggers.d("last app launched time: %d", lastAppLaunchedTime)
    }

    fun handleDeepLink(context: Context?, uri: Uri?) {
        if (context == null || uri == null) {
            Loggers.d("handle deep link but invalid: %s, %s", context, uri)
            return
        }
        val prefs = PreferenceRepository(context)
        // Zero means nothing was loaded in this process, so the stored launch time is used
        // instead.
        if (lastAppLaunchedTime == 0L) {
            lastAppLaunchedTime = prefs.appLaunchedTime
        }
        try {
            val timestamp = System.currentTimeMillis()
            // The Google Analytics rewrite runs first, so processAsiField sees the utm parameters
            // it appended. The event's url field still carries the original, unrewritten URI.
            val newUri = processAsiField(processGoogleAnalytics(uri), prefs.dataCollector.asiField)
            Loggers.d("handle deep link: %s -> %s, %s", uri, newUri, prefs.dataCollector.asiField)
            val extra = JSONObject()
            extra.put("url", uri.toString())
            extra.put("last_app_launched_time", lastAppLaunchedTime)
            extra.put("timestamp", timestamp)
            // Values are read from the rewritten URI, and repeated parameters are joined, so
            // utm_source=a plus an appended utm_source=google is reported as "a,google".
            for (name in DEEP_LINK_TRACK_PARAMS) {
                val values = newUri.getQueryParameters(name)
                if (!values.isNullOrEmpty()) {
                    extra.put(name, values.joinToString(","))
                }
            }
            Minevel.logEvent("aiq_deep_link_redirected", extra)
            // The lock makes loading, prepending and saving records one step, so two links handled
            // at once cannot overwrite each other's stored set.
            synchronized(this) {
                if (prefs.dataCollector.deepLinkAttributionWindow > 0) {
                    addDeepLinkRecord(context, newUri, timestamp)
                }
            }
        } catch (e: Throwable) {
            // Any failure, including the exception Android's Uri throws when reading query
            // parameters of an opaque URI, is logged and swallowed, so a bad link never reaches
            // the caller.
            Loggers.d(e, "handle deep link failed: %s", uri)
        }
    }

    /**
     * Only the in-memory copy is dropped; stored records stay, and the next getAttributionPayload
     * rebuilds the payload from them.
     */
    fun resetAttributionCache() {
        Loggers.d("reset attribution cache")
        synchronized(this) {
            cacheExpireTime = 0
            attributionPayloadCache = null
        }
    }

    fun getAttributionPayload(context: Context): JSONObject? {
        synchronized(this) {
            val prefs = PreferenceRepository(context)
            if (prefs.dataCollector.deepLinkAttributionWindow != 0L) {
                return if (attributionPayloadCache != null && cacheExpireTime > System.currentTimeMillis()) {
                    attributionPayloadCache
                } else {
                    // Called for its side effect: shrinkDeepLinkRecords, reached through it,
                    // refills attributionPayloadCache and cacheExpireTime. The returned list is
                    // not needed here.
                    getDeepLinkRecords(context)
                    attributionPayloadCache
                }
            }
            return null
        }
    }

    internal fun getDeepLinkRecords(context: Context): List<DeepLinkRecord> {
        synchronized(this) {
            val prefs = PreferenceRepository(context)
            val attributionWindow = prefs.dataCollector.deepLinkAttributionWindow
            if (attributionWindow != 0L) {
                val sharedPreferences = Utility.getSharedPreferences(context, PREFERENCES_NAME)
                val records = sharedPreferences.getStringSet(PREFERENCE_DEEP_LINK_RECORDS, null)
                    ?.mapNotNull(DeepLinkRecord::fromJson)
                return if (records.isNullOrEmpty()) {
                    attributionPayloadCache = null
                    cacheExpireTime = 0L
                    emptyList()
                } else {
                    val savedRecordCount = records.size
                    // The window is in seconds and timestamps in milliseconds. With a window of
                    // 86400, a record from 25 hours ago falls before the cutoff and is dropped.
                    val expireTimestamp = System.currentTimeMillis() - attributionWindow * 1000L
                    val validRecords = records.filter { expireTimestamp > 0 && it.timestamp >= expireTimestamp }
                    // A save is forced only if filtering removed records, so a read that changed
                    // nothing does not rewrite the preference file.
                    shrinkDeepLinkRecords(
                        context,
                        validRecords,
                        savedRecordCount != validRecords.size
                    )
                }
            } else {
                // With no window configured, stored records are ignored and the cache is cleared,
                // so no payload is served.
                attributionPayloadCache = null
                cacheExpireTime = 0L
            }
            return emptyList()
        }
    }

    /**
     * Adds utm parameters next to the existing ones and never removes any, so the original query
     * parameters survive.
     */
    internal fun processGoogleAnalytics(uri: Uri): Uri {
        var newUri = uri
        val gclid = uri.getQueryParameters("gclid")
        val gclsrc = uri.getQueryParameters("gclsrc")
        // Click ids take priority: if gclid or gclsrc is present, the cs and dl shorthands are not
        // examined.
        if (gclid.isNullOrEmpty() && gclsrc.isNullOrEmpty()) {
            val cs = uri.getQueryParameters("cs")
            // For example, cs=news&cm=email gains utm_source=news&utm_medium=email.
            if (!cs.isNullOrEmpty()) {
                // map campaign parameters (cs/cm/cn/cc/ck) to utm parameters
                val uriBuilder = uri.buildUpon()
                for (value in cs) {
                    uriBuilder.appendQueryParameter("utm_source", value)
                }
                for (value in uri.getQueryParameters("cm")) {
                    uriBuilder.appendQueryParameter("utm_medium", value)
                }
                for (value in uri.getQueryParameters("cn")) {
                    uriBuilder.appendQueryParameter("utm_campaign", value)
                }
                for (value in uri.getQueryParameters("cc")) {
                    uriBuilder.appendQueryParameter("utm_content", value)
                }
                for (value in uri.getQueryParameters("ck")) {
                    uriBuilder.appendQueryParameter("utm_term", value)
                }
                newUri = uriBuilder.build()
            } else {
                val dl = uri.getQueryParameters("dl")
                // Each dl value is parsed as its own URI. Its parameters are copied only if it
                // carries utm_source, and the outer URI is rebuilt only if at least one value did.
                if (!dl.isNullOrEmpty()) {
                    var modified = false
                    val uriBuilder = uri.buildUpon()
                    for (value in dl) {
                        try {
                            val dlUri = Uri.parse(value)
                            val utmSource = dlUri.getQueryParameters("utm_source")
                            if (utmSource.isNotEmpty()) {
                                modified = true
                                for (paramName in UNIVERSAL_ANALYTICS_LINK_TRACK_PARAMS) {
                                    val paramValues = dlUri.getQueryParameters(paramName)
                                    if (!paramValues.isNullOrEmpty()) {
                                        for (paramValue in paramValues) {
                                            uriBuilder.appendQueryParameter(paramName, paramValue)
                                        }
                                    }
                                }
                            }
                        } catch (e: Throwable) {
                            Loggers.d(e, "parse document location failed: %s", value)
                        }
                    }
                    if (modified) {
                        newUri = uriBuilder.build()
                    }
                }
            }
        } else {
            // append google cpc utm parameters
            val uriBuilder = uri.buildUpon()
            // For example, gclid=abc gains utm_source=google&utm_medium=cpc&utm_campaign=abc.
            uriBuilder.appendQueryParameter("utm_source", "google")
            uriBuilder.appendQueryParameter("utm_medium", "cpc")
            gclid?.let {
                for (value in gclid) {
                    uriBuilder.appendQueryParameter("utm_campaign", value)
                }
            }
            gclsrc?.let {
                for (value in it) {
                    uriBuilder.appendQueryParameter("utm_source_platform", value)
                }
            }
            newUri = uriBuilder.build()
        }
        return newUri
    }

    /**
     * Copies the values of the configured field into asi, unless asi is already present or the
     * field is unset or absent. With asiField "ref", ref=7 gains asi=7.
     */
    internal fun processAsiField(uri: Uri, asiField: String?): Uri {
        if (asiField.isNullOrEmpty()) {
            return uri
        }
        if (uri.getQueryParameters("asi").isNotEmpty()) {
            return uri
        }
        val asiValues = uri.getQueryParameters(asiField)
        if (asiValues.isEmpty()) {
            return uri
        }
        val uriBuilder = uri.buildUpon()
        asiValues.forEach { asiValue ->
            uriBuilder.appendQueryParameter("asi", asiValue)
        }
        return uriBuilder.build()
    }

    internal fun clearDeepLinkRecords(context: Context) {
        synchronized(this) {
            Loggers.d("clear deep link records")
            // Clearing the whole file removes every stored record. The memory cache is reset too,
            // so stale values are not served.
            Utility.getSharedPreferences(context, PREFERENCES_NAME).edit().clear().apply()
            attributionPayloadCache = null
            cacheExpireTime = 0L
        }
    }

    /**
     * Loading the current records first also prunes expired ones. The new record is then prepended
     * and the result saved at once, so the new link is persisted even when no old record was
     * dropped.
     */
    private fun addDeepLinkRecord(context: Context, uri: Uri, timestamp: Long) {
        val record = DeepLinkRecord.fromUri(context, uri, timestamp)
        if (record == null) {
            Loggers.d("add deep link record but invalid uri: %s", uri)
        } else {
            Loggers.d("start add deep link record: %s", uri)
            try {
                val records = getDeepLinkRecords(context).toMutableList()
                records.add(0, record)
                shrinkDeepLinkRecords(context, records, true)
            } catch (e: Throwable) {
                Loggers.d(e, "update deep link records: %s", uri)
            }
            Loggers.d("finish add deep link record: %s", uri)
        }
    }

    // Keeps, newest first, only the records that still provide an attribution parameter not yet taken
    private fun shrinkDeepLinkRecords(context: Context, records: List<DeepLinkRecord>, saveAtOnce: Boolean): List<DeepLinkRecord> {
        val deepLinkRecords = ArrayList<DeepLinkRecord>()
        val attributionPayload = JSONObject()
        for (record in records.sortedByDescending { it.timestamp }) {
            val recordPayload = record.getAttributionPayload()
            if (recordPayload != null) {
                var added = false
                for (param in DEEP_LINK_ATTRIBUTION_PARAMS) {
                    if (recordPayload.has(param) && !attributionPayload.has(param)) {
                        attributionPayload.put(param, recordPayload.opt(param))
                        added = true
                    }
                }
                if (added) {
                    deepLinkRecords.add(record)
                }
            }
        }
        attributionPayloadCache = if (deepLinkRecords.isEmpty()) null else attributionPayload
        cacheExpireTime = if (deepLinkRecords.isEmpty()) 0L
        else deepLinkRecords.last().timestamp + PreferenceRepository(context).dataCollector.deepLinkAttributionWindow * 1000L
        if (saveAtOnce || deepLinkRecords.size != records.size) {
            Loggers.d("attribution records updated: %s", attributionPayloadCache)
            val sharedPreferences = Utility.getSharedPreferences(context, PREFERENCES_NAME)
            sharedPreferences.edit()
                .putStringSet(PREFERENCE_DEEP_LINK_RECORDS, deepLinkRecords.map(DeepLinkRecord::toJson).map { it.toString() }.toSet())
                .apply()
        }
        return deepLinkRecords
    }

    /**
     * A record's parameters are the tracked query values of one link, with repeated values joined
     * by commas. attributionWindow is the configured window in seconds at the time the link was
     * recorded.
     */
    data class DeepLinkRecord(val timestamp: Long, val parameters: Map<String, String>, val url: String, val attributionWindow: Long) {
        companion object {
            fun fromJson(jsonString: String?): DeepLinkRecord? {
                if (jsonString == null) return null
                return try {
                    fromJson(JSONObject(jsonString))
                } catch (e: Throwable) {
                    Loggers.d(e, "parse json failed: %s", jsonString)
                    null
                }
            }

            /**
             * timestamp, url and attribution_window are required, and a missing one turns the
             * whole record into null. Tracked parameters are read from top-level keys, matching
             * how toJson writes them.
             */
            fun fromJson(json: JSONObject?): DeepLinkRecord? {
                if (json == null) return null
                try {
                    val timestamp = json.getLong("timestamp")
                    val url = json.getString("url")
                    val params = mutableMapOf<String, String>()
                    for (key in DEEP_LINK_TRACK_PARAMS) {
                        json.optString(key).takeIf { it.isNotEmpty() }?.let { params[key] = it }
                    }
                    val attributionWindow = json.getLong("attribution_window")
                    return DeepLinkRecord(timestamp, params, url, attributionWindow)
                } catch (e: Throwable) {
                    Loggers.d(e, "create deep link record from json failed: %s", json)
                    return null
                }
            }

            /**
             * Returns null only for a null uri, so a link with no tracked parameters still yields
             * a record. That record has no attribution payload and is later dropped by
             * shrinkDeepLinkRecords.
             */
            fun fromUri(context: Context, uri: Uri?, timestamp: Long): DeepLinkRecord? {
                if (uri == null) return null
                val url = uri.toString()
                val params = mutableMapOf<String, String>()
                for (key in DEEP_LINK_TRACK_PARAMS) {
                    uri.getQueryParameters(key).takeIf { !it.isNullOrEmpty() }?.let {
                        params[key] = it.joinToString(",")
                    }
                }
                val attributionWindow = PreferenceRepository(context).dataCollector.deepLinkAttributionWindow
                return DeepLinkRecord(timestamp, params, url, attributionWindow)
            }
        }

        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("timestamp", timestamp)
            json.put("url", url)
            json.put("attribution_window", attributionWindow)
            // Parameters are written as top-level keys beside the metadata fields, which is the
            // layout fromJson expects.
            parameters.forEach { (k, v) -> json.put(k, v) }
            return json
        }

        /**
         * Returns null when there are no tracked parameters. A non-null payload may still hold no
         * attribution parameter, in which case shrinkDeepLinkRecords skips the record.
         */
        fun getAttributionPayload(): JSONObject? {
            if (parameters.isEmpty()) return null
            val payload = JSONObject()
            payload.put("timestamp", timestamp)
            payload.put("url", url)
            payload.put("attribution_window", attributionWindow)
            for (key in DEEP_LINK_ATTRIBUTION_PARAMS) {
                parameters[key]?.takeIf { it.isNotEmpty() }?.let {
                    payload.put(key, it)
                    if ("asi" == key) {
                        // asi gets its own timestamp so that, once merged with values from newer
                        // records, it is still clear when the asi value was captured.
                        payload.put("asi_timestamp", timestamp)
                    }
                }
            }
            return payload
        }
    }

    /**
     * Launch time before the current one, in epoch milliseconds; 0 means it has not been loaded
     * yet.
     */
    private var lastAppLaunchedTime = 0L
    /**
     * Merged attribution payload from the stored records, or null when none apply; only written
     * while holding the instance lock.
     */
    private var attributionPayloadCache: JSONObject? = null
    /**
     * Epoch milliseconds after which attributionPayloadCache must be rebuilt; 0 means no valid
     * cache.
     */
    private var cacheExpireTime = 0L
}
