/*
 * Turns incoming deep links into a logged redirect event and, while an attribution window is
 * configured, into stored records from which attribution parameters are derived. handleDeepLink
 * rewrites the URI through addUtmParams and addAsiParams, logs it, then adds a record. Records
 * live as a JSON string set in the "deep_link" preferences. loadRecords drops expired ones and
 * updateRecords rebuilds the cached attributionParams and attributionExpiry, which
 * getAttributionParams serves until expiry. Mutations of the cache and store happen under a lock
 * on this instance.
 */
package com.minevel.internal.data

import android.content.Context
import android.net.Uri
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.TrackingParams
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger
import com.minevel.sdk.Minevel
import org.json.JSONObject

// Handles deep links and keeps the deep link records used for attribution.
internal class DeepLinkManager {

    companion object

    /**
     * attributionWindow is in seconds, as the later multiplication by 1000 shows; timestamp is
     * epoch milliseconds.
     */
    data class DeepLinkRecord(val timestamp: Long, val parameters: Map<String, String>, val url: String, val attributionWindow: Long) {
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("timestamp", timestamp)
                put("url", url)
                put("attribution_window", attributionWindow)
                // Parameters are flattened beside the fixed keys, which parse reads back by
                // looking up each tracked key at top level.
                parameters.forEach { (key, value) ->
                    put(key, value)
                }
            }
        }

        /**
         * Returns null when no parameters were captured; otherwise only attribution keys with
         * non-empty values are copied, so the object may hold just the fixed keys.
         */
        fun toAttributionJson(): JSONObject? {
            if (parameters.isEmpty()) {
                return null
            }

            return JSONObject().apply {
                put("timestamp", timestamp)
                put("url", url)
                put("attribution_window", attributionWindow)
                TrackingParams.DEEP_LINK_ATTRIBUTION_PARAMS.forEach { key ->
                    parameters[key]?.takeUnless { it.isEmpty() }?.let { value ->
                        put(key, value)
                        // An "asi" value also gets its own timestamp copy, so after merging it
                        // records when that value arrived.
                        if ("asi" == key) {
                            put("asi_timestamp", timestamp)
                        }
                    }
                }
            }
        }

        companion object {
            fun parse(jsonString: String?): DeepLinkRecord? {
                if (jsonString == null) {
                    return null
                }

                // Malformed JSON yields null instead of throwing, so mapNotNull in loadRecords
                // just drops that entry.
                val json = try {
                    JSONObject(jsonString)
                } catch (t: Throwable) {
                    MinevelLogger.d(t, "parse json failed: %s", jsonString)
                    return null
                }

                return parse(json)
            }

            fun parse(json: JSONObject?): DeepLinkRecord? {
                if (json == null) {
                    return null
                }

                try {
                    // A missing timestamp, url or attribution_window makes getLong or getString
                    // throw, which ends in the catch and a null result.
                    val timestamp = json.getLong("timestamp")
                    val url = json.getString("url")
                    val parameters = mutableMapOf<String, String>()
                    TrackingParams.DEEP_LINK_TRACK_PARAMS.forEach {
                        // optString gives an empty string for absent keys, so only present,
                        // non-empty values become parameters.
                        val value = json.optString(it)
                        if (value.isNotEmpty()) {
                            parameters[it] = value
                        }
                    }
                    val attributionWindow = json.getLong("attribution_window")

                    return DeepLinkRecord(timestamp, parameters, url, attributionWindow)
                } catch (t: Throwable) {
                    MinevelLogger.d(t, "create deep link record from json failed: %s", json)
                }

                return null
            }

            fun fromUri(context: Context, uri: Uri?, timestamp: Long): DeepLinkRecord? {
                if (uri == null) {
                    return null
                }

                val url = uri.toString()
                val parameters = mutableMapOf<String, String>()
                TrackingParams.DEEP_LINK_TRACK_PARAMS.forEach { key ->
                    val values = uri.getQueryParameters(key)
                    if (!values.isNullOrEmpty()) {
                        // Repeated parameters are joined, e.g. "?utm_source=a&utm_source=b" stores
                        // "a,b".
                        parameters[key] = values.joinToString(",")
                    }
                }
                // The window stored in the record is read now; expiry calculations later read the
                // current preference instead.
                val attributionWindow = PreferenceStore(context).dataCollector.attributionWindow
                return DeepLinkRecord(timestamp, parameters, url, attributionWindow)
            }
        }
    }

    class DeepLinkRecordComparator : Comparator<DeepLinkRecord> {
        override fun compare(a: DeepLinkRecord, b: DeepLinkRecord): Int {
            // Arguments are reversed, so sorting puts the newest record first.
            return b.timestamp.compareTo(a.timestamp)
        }
    }

    /**
     * Merged attribution values cached from the last updateRecords or loadRecords; null after
     * reset or when nothing is stored.
     */
    private var attributionParams: JSONObject? = null
    /**
     * Epoch milliseconds after which the cache is stale; 0 means no kept records.
     */
    private var attributionExpiry = 0L
    /**
     * Previous launch time, read before recordAppLaunch overwrites the stored value.
     */
    private var lastLaunchTime = 0L

    private fun addDeepLinkRecord(context: Context, uri: Uri?, timestamp: Long) {
        val record = DeepLinkRecord.fromUri(context, uri, timestamp)
        if (record == null) {
            MinevelLogger.d("add deep link record but invalid uri: %s", uri)
            return
        }

        MinevelLogger.d("start add deep link record: %s", uri)
        try {
            // The new record goes first, but updateRecords re-sorts by timestamp, so position only
            // matters for ties.
            loadRecords(context)
                .toMutableList()
                .also { it.add(0, record) }
                .let { updateRecords(context, it, true) }
        } catch (t: Throwable) {
            MinevelLogger.d(t, "update deep link records: %s", uri)
        }

        MinevelLogger.d("finish add deep link record: %s", uri)
    }

    private fun updateRecords(
        context: Context,
        deepLinkRecords: List<DeepLinkRecord>,
        forceUpdatePreferences: Boolean
    ): List<DeepLinkRecord> {
        val records = mutableListOf<DeepLinkRecord>()
        val attributionJson = JSONObject()
        // Walking newest first means each attribution key takes its value from the most recent
        // record that has it, and a record is kept only if it supplies at least one key no newer
        // record did.
        deepLinkRecords
            .sortedWith(DeepLinkRecordComparator())
            .forEach { record ->
                record.toAttributionJson()?.also { recordAttributionJson ->
                    var updatedAttribution = false
                    TrackingParams.DEEP_LINK_ATTRIBUTION_PARAMS.forEach { key ->
                        if (recordAttributionJson.has(key) && !attributionJson.has(key)) {
                            attributionJson.put(key, recordAttributionJson.opt(key))
                            updatedAttribution = true
                        }
                    }

                    if (updatedAttribution) {
                        records.add(record)
                    }
                }
            }

        this.attributionParams = attributionJson
        this.attributionExpiry = if (records.isEmpty()) {
            0L
        } else {
            // records.last() is the oldest kept record, so expiry follows the earliest one to
            // lapse, e.g. kept timestamps 1,000,000 and 900,000 ms with a 3600 s window give
            // 900,000 + 3,600,000 = 4,500,000.
            records.last().timestamp + PreferenceStore(context).dataCollector.attributionWindow * 1000L
        }

        // Nothing is written when no caller forced it and the merge dropped no record.
        if (!forceUpdatePreferences && records.size == deepLinkRecords.size) {
            return records
        }

        MinevelLogger.d("attribution records updated: %s", attributionParams)
        val editor = AiquaSdk.getPreferences(context, "deep_link").edit()
        // Records are saved as a set of JSON strings, so stored order is not kept; identical JSON
        // strings collapse into one entry.
        val set = records.map { it.toJson().toString() }.toSet()
        editor.putStringSet("deep_link_records", set).apply()
        return records
    }

    fun recordAppLaunch(context: Context) {
        val now = System.currentTimeMillis()
        val preferenceStore = PreferenceStore(context)
        // Saving the old value before storing now keeps the prior launch time for the redirect
        // event.
        lastLaunchTime = preferenceStore.appLaunchedTime
        preferenceStore.appLaunchedTime = now
        MinevelLogger.d("last app launched time: %d", lastLaunchTime)
    }

    fun handleDeepLink(context: Context?, uri: Uri?) {
        if (context == null || uri == null) {
            MinevelLogger.d("handle deep link but invalid: %s, %s", context, uri)
            return
        }

        val preferenceStore = PreferenceStore(context)
        // Falls back to the stored time when recordAppLaunch has not run in this instance.
        if (lastLaunchTime == 0L) {
            lastLaunchTime = preferenceStore.appLaunchedTime
        }

        try {
            val now = System.currentTimeMillis()
            // UTM mapping happens first, so the "asi" copy is applied to the already rewritten
            // URI.
            val newUri = addAsiParams(addUtmParams(uri), preferenceStore.dataCollector.asiField)
            MinevelLogger.d("handle deep link: %s -> %s, %s", uri, newUri, preferenceStore.dataCollector.asiField)

            val params = JSONObject().apply {
                // The event reports the original URL while tracked parameters come from the
                // rewritten URI.
                put("url", uri.toString())
                put("last_app_launched_time", lastLaunchTime)
                put("timestamp", now)
                TrackingParams.DEEP_LINK_TRACK_PARAMS.forEach { key ->
                    val values = newUri.getQueryParameters(key)
                    if (!values.isNullOrEmpty()) {
                        put(key, values.joinToString(","))
                    }
                }
            }
            Minevel.logEvent("aiq_deep_link_redirected", params)

            synchronized(this) {
                // A zero or negative window disables record keeping, though the event above is
                // still logged.
                if (preferenceStore.dataCollector.attributionWindow > 0) {
                    addDeepLinkRecord(context, newUri, now)
                }
            }
        } catch (t: Throwable) {
            MinevelLogger.d(t, "handle deep link failed: %s", uri)
        }
    }

    fun reset() {
        MinevelLogger.d("reset attribution cache")
        synchronized(this) {
            // Stored records are untouched, so the next getAttributionParams rebuilds the cache
            // from them.
            attributionParams = null
            attributionExpiry = 0L
        }
    }

    fun getAttributionParams(context: Context): JSONObject? {
        synchronized(this) {
            // A window of exactly 0 returns null without touching the cache or store.
            if (PreferenceStore(context).dataCollector.attributionWindow == 0L) {
                return null
            }

            val params = attributionParams
            if (params != null && attributionExpiry > System.currentTimeMillis()) {
                return params
            }

            // Reloading recomputes attributionParams through updateRecords, or clears it when
            // nothing valid is stored.
            loadRecords(context)

            return attributionParams
        }
    }


    fun loadRecords(context: Context): List<DeepLinkRecord> {
        synchronized(this) {
            val attributionWindow = PreferenceStore(context).dataCollector.attributionWindow
            if (attributionWindow != 0L) {
                val preferences = AiquaSdk.getPreferences(context, "deep_link")
                val set = preferences.getStringSet("deep_link_records", null)
                val records = set?.mapNotNull { record -> DeepLinkRecord.parse(record) }?.toMutableList()
                if (!records.isNullOrEmpty()) {
                    val originalSize = records.size

                    // Only records inside the attribution window are kept.
                    val timestamp = System.currentTimeMillis() - attributionWindow * 1000L
                    val validRecords = mutableListOf<DeepLinkRecord>()
                    for (record in records) {
                        if (timestamp > 0 && record.timestamp >= timestamp) {
                            validRecords.add(record)
                        }
                    }

                    // Rewriting preferences only when expired records were dropped avoids a write
                    // on every load.
                    val forceUpdatePreferences = originalSize != validRecords.size
                    return updateRecords(context, validRecords, forceUpdatePreferences)
                }
            }

            // Reached when the window is 0, nothing is stored or nothing parsed; the cache is
            // cleared to match.
            attributionParams = null
            attributionExpiry = 0L
            return emptyList()
        }
    }

    // Maps Google click ids, shorthand campaign parameters or a document location to UTM parameters.
    fun addUtmParams(uri: Uri): Uri {
        // Values are appended to the builder, so any existing UTM parameters stay and may end up
        // duplicated.
        val builder = uri.buildUpon()

        val gclids = uri.getQueryParameters("gclid")
        val gclsrcs = uri.getQueryParameters("gclsrc")
        if (!gclids.isNullOrEmpty() || !gclsrcs.isNullOrEmpty()) {
            // e.g. "?gclid=abc" gains utm_source=google, utm_medium=cpc and utm_campaign=abc.
            builder.appendQueryParameter("utm_source", "google")
            builder.appendQueryParameter("utm_medium", "cpc")
            gclids?.takeIf { it.isNotEmpty() }?.forEach {
                builder.appendQueryParameter("utm_campaign", it)
            }
            gclsrcs?.takeIf { it.isNotEmpty() }?.forEach {
                builder.appendQueryParameter("utm_source_platform", it)
            }
        } else {
            val css = uri.getQueryParameters("cs")
            if (!css.isNullOrEmpty()) {
                // The cs branch runs only without gclid or gclsrc; cm, cn, cc and ck are mapped
                // only when cs exists.
                css.forEach {
                    builder.appendQueryParameter("utm_source", it)
                }
                uri.getQueryParameters("cm").forEach {
                    builder.appendQueryParameter("utm_medium", it)
                }
                uri.getQueryParameters("cn").forEach {
                    builder.appendQueryParameter("utm_campaign", it)
                }
                uri.getQueryParameters("cc").forEach {
                    builder.appendQueryParameter("utm_content", it)
                }
                uri.getQueryParameters("ck").forEach {
                    builder.appendQueryParameter("utm_term", it)
                }
            } else {
                val dls = uri.getQueryParameters("dl")
                if (!dls.isNullOrEmpty()) {
                    var hasUtmParams = false
                    dls.forEach {
                        try {
                            val documentLocation = Uri.parse(it)
                            // Only document locations that carry utm_source contribute, and each
                            // listed tracking key is copied from them.
                            if (documentLocation.getQueryParameters("utm_source").isNotEmpty()) {
                                hasUtmParams = true
                                TrackingParams.UNIVERSAL_ANALYTICS_LINK_TRACK_PARAMS.forEach { key ->
                                    val values = documentLocation.getQueryParameters(key)
                                    if (!values.isNullOrEmpty()) {
                                        values.forEach { value ->
                                            builder.appendQueryParameter(key, value)
                                        }
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            // A bad dl value is logged and skipped so the other values are still
                            // tried.
                            MinevelLogger.d(t, "parse document location failed: %s", it)
                        }
                    }

                    if (hasUtmParams) {
                        return builder.build()
                    }
                }

                // Without any mapped source the original URI is returned, not a rebuilt copy.
                return uri
            }
        }

        return builder.build()
    }

    fun addAsiParams(uri: Uri, asiField: String?): Uri {
        if (asiField.isNullOrEmpty()) {
            return uri
        }

        val values = uri.getQueryParameters("asi")
        // An existing "asi" value takes priority, so nothing is copied over it.
        if (values.isNotEmpty()) {
            return uri
        }

        val fieldValues = uri.getQueryParameters(asiField)
        if (fieldValues.isEmpty()) {
            return uri
        }

        val builder = uri.buildUpon()
        // Every value of the configured field is copied, e.g. field "ref" on "?ref=x" adds asi=x.
        for (value in fieldValues) {
            builder.appendQueryParameter("asi", value)
        }

        return builder.build()
    }
}
