/*
 * Records deep links that open the app, rewriting their query parameters into utm and asi form,
 * logging a redirect event and keeping a time-limited attribution snapshot. handleDeepLink passes
 * the uri through appendUtmParams and then appendAsiParam, logs the event and, when the
 * attribution window is above zero, calls addRecord. addRecord loads the stored records, prepends
 * the new one and hands the list to saveRecords. saveRecords merges attribution params
 * newest-first into attributionJson, sets attributionExpiry and writes the surviving records to
 * the "deep_link" shared preferences. getAttribution serves the cached JSON until it expires, then
 * rebuilds it through loadRecords, which drops records older than the window.
 */
package com.minevel.internal.data

import android.content.Context
import android.net.Uri
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.UtmParams
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.common.MinevelLogger
import com.minevel.sdk.Minevel
import org.json.JSONObject

internal class DeepLinkManager {
    /**
     * One captured deep link; parameters holds only EXTENDED_UTM_PARAMS keys that were present,
     * and attributionWindow is in seconds, since saveRecords and loadRecords multiply it by 1000
     * before comparing with millisecond timestamps.
     */
    data class DeepLinkRecord(
        val timestamp: Long,
        val parameters: Map<String, String>,
        val url: String,
        val attributionWindow: Long,
    ) {
        /**
         * Returns null when no params were captured, so saveRecords skips the record. Only
         * ATTRIBUTION_PARAMS keys with non-empty values are copied. A record whose params hold
         * none of those keys yields only the fixed fields, so saveRecords finds nothing new in it
         * and drops it.
         */
        fun toAttributionJson(): JSONObject? {
            if (this.parameters.isEmpty()) return null
            return JSONObject().apply {
                this.put("timestamp", this@DeepLinkRecord.timestamp)
                this.put("url", this@DeepLinkRecord.url)
                this.put("attribution_window", this@DeepLinkRecord.attributionWindow)
                UtmParams.ATTRIBUTION_PARAMS.forEach { key ->
                    val value = this@DeepLinkRecord.parameters[key]
                    if (value != null && value.isNotEmpty()) {
                        this.put(key, value)
                        // An asi value also stamps asi_timestamp with this record's time.
                        if (key == "asi") {
                            this.put("asi_timestamp", this@DeepLinkRecord.timestamp)
                        }
                    }
                }
            }
        }

        fun toJson(): JSONObject {
            return JSONObject().apply {
                this.put("timestamp", this@DeepLinkRecord.timestamp)
                this.put("url", this@DeepLinkRecord.url)
                this.put("attribution_window", this@DeepLinkRecord.attributionWindow)
                // Params are written flat beside timestamp, url and attribution_window, so
                // fromJson recovers only the keys listed in EXTENDED_UTM_PARAMS.
                this@DeepLinkRecord.parameters.forEach { (key, value) ->
                    this.put(key, value)
                }
            }
        }

        companion object {
            fun fromUri(
                context: Context,
                uri: Uri?,
                timestamp: Long,
            ): DeepLinkRecord? {
                // A null uri is the only case that returns null; a uri with no known params still
                // yields a record with an empty map.
                if (uri == null) return null
                val url = uri.toString()
                val params = mutableMapOf<String, String>()
                UtmParams.EXTENDED_UTM_PARAMS.forEach { key ->
                    val values = uri.getQueryParameters(key)
                    if (!values.isNullOrEmpty()) {
                        // Repeated keys are joined, so ?utm_source=a&utm_source=b stores "a,b".
                        params[key] = values.joinToString(",")
                    }
                }
                val attributionWindow = SdkPreferences(context).dataCollectorConfig.attributionWindow
                return DeepLinkRecord(
                    timestamp = timestamp,
                    parameters = params,
                    url = url,
                    attributionWindow = attributionWindow,
                )
            }

            fun fromJson(json: JSONObject?): DeepLinkRecord? {
                if (json == null) return null
                return try {
                    // getLong and getString throw when a field is missing, so the catch below
                    // turns a malformed stored entry into null and loadRecords skips it.
                    val timestamp = json.getLong("timestamp")
                    val url = json.getString("url")
                    val params = mutableMapOf<String, String>()
                    UtmParams.EXTENDED_UTM_PARAMS.forEach { key ->
                        val value = json.optString(key)
                        if (value.isNotEmpty()) {
                            params[key] = value
                        }
                    }
                    val attributionWindow = json.getLong("attribution_window")
                    DeepLinkRecord(
                        timestamp = timestamp,
                        parameters = params,
                        url = url,
                        attributionWindow = attributionWindow,
                    )
                } catch (t: Throwable) {
                    MinevelLogger.d(t, "create deep link record from json failed: %s", json)
                    null
                }
            }

            fun fromJsonString(jsonString: String?): DeepLinkRecord? {
                if (jsonString == null) return null
                // A parse failure leaves json null, which fromJson turns into a null result.
                var json: JSONObject? = null
                try {
                    json = JSONObject(jsonString)
                } catch (t: Throwable) {
                    MinevelLogger.d(t, "parse json failed: %s", jsonString)
                }
                return fromJson(json)
            }
        }
    }

    // Orders records newest first.
    private class RecordTimeComparator : Comparator<DeepLinkRecord> {
        override fun compare(
            a: DeepLinkRecord,
            b: DeepLinkRecord,
        ): Int {
            // Arguments are swapped to sort descending; sortedWith is stable, so records with
            // equal timestamps keep their input order.
            return compareValues(b.timestamp, a.timestamp)
        }
    }

    /**
     * Epoch milliseconds at which the cached attribution goes stale; 0 forces getAttribution to
     * reload.
     */
    private var attributionExpiry: Long = 0
    private var attributionJson: JSONObject? = null
    /**
     * Previous launch time, set by onAppLaunched or read lazily in handleDeepLink.
     */
    private var lastLaunchTime: Long = 0

    private fun addRecord(
        context: Context,
        uri: Uri?,
        timestamp: Long,
    ) {
        val newRecord = DeepLinkRecord.fromUri(context, uri, timestamp)
        if (newRecord == null) {
            MinevelLogger.d("add deep link record but invalid uri: %s", uri)
            return
        }

        MinevelLogger.d("start add deep link record: %s", uri)
        try {
            val oldRecords = loadRecords(context).toMutableList()
            // Position does not matter for the merge because saveRecords sorts by time itself.
            oldRecords.add(0, newRecord)
            // Forced so the new record is persisted even when the record count did not change.
            saveRecords(context, oldRecords, true)
        } catch (t: Throwable) {
            MinevelLogger.d(t, "update deep link records: %s", uri)
        }
        MinevelLogger.d("finish add deep link record: %s", uri)
    }

    // Keeps only the records that still provide at least one attribution param
    // not already taken from a newer record.
    private fun saveRecords(
        context: Context,
        deepLinkRecords: List<DeepLinkRecord>,
        forceUpdatePreferences: Boolean,
    ): List<DeepLinkRecord> {
        val validRecords = mutableListOf<DeepLinkRecord>()
        val json = JSONObject()
        // For two attribution params p and q, a newer record with only p and an older one with p
        // and q both survive, the older one supplying q; an older record with only p is dropped.
        deepLinkRecords
            .sortedWith(RecordTimeComparator())
            .forEach { record ->
                val attributionJson = record.toAttributionJson()
                if (attributionJson != null) {
                    var isValid = false
                    UtmParams.ATTRIBUTION_PARAMS.forEach { key ->
                        if (attributionJson.has(key) && !json.has(key)) {
                            json.put(key, attributionJson.opt(key))
                            isValid = true
                        }
                    }
                    if (isValid) {
                        validRecords.add(record)
                    }
                }
            }
        // Becomes an empty JSONObject, not null, when no record survives.
        attributionJson = json
        attributionExpiry =
            if (validRecords.isEmpty()) {
                0
            } else {
                // Sorting newest first makes last() the oldest kept record, so the snapshot
                // expires when it leaves the window; a record at 1,000,000 ms with a 3600 s window
                // gives 4,600,000. The current config window is used, not the one stored in the
                // record.
                validRecords.last().timestamp + SdkPreferences(context).dataCollectorConfig.attributionWindow * 1000
            }

        // Plain reloads that drop nothing skip the write. Stored as a set, so records with
        // identical JSON collapse into one entry.
        if (forceUpdatePreferences ||
            validRecords.size != deepLinkRecords.size
        ) {
            MinevelLogger.d("attribution records updated: %s", attributionJson)
            SdkUtils.getSharedPreferences(context, "deep_link").edit()
                .putStringSet(
                    "deep_link_records",
                    validRecords.map { it.toJson().toString() }.toSet(),
                )
                .apply()
        }
        return validRecords
    }

    fun onAppLaunched(context: Context) {
        val now = System.currentTimeMillis()
        with(SdkPreferences(context)) {
            // Moves the stored launch time into memory before overwriting it with now, so
            // lastLaunchTime holds the launch before this one.
            lastLaunchTime = appLaunchedTime
            appLaunchedTime = now
        }
        MinevelLogger.d("last app launched time: %d", lastLaunchTime)
    }

    fun handleDeepLink(
        context: Context?,
        uri: Uri?,
    ) {
        // Either argument being null returns before any event is logged.
        if (context == null || uri == null) {
            MinevelLogger.d("handle deep link but invalid: %s, %s", context, uri)
            return
        }

        val sdkPrefs =
            SdkPreferences(context).also {
                // Falls back to the stored launch time when onAppLaunched has not set
                // lastLaunchTime in this process.
                if (lastLaunchTime == 0L) {
                    lastLaunchTime = it.appLaunchedTime
                }
            }
        try {
            val now = System.currentTimeMillis()
            // The utm rewrite runs first; the configured asiParam names the query key whose values
            // become asi.
            val finalUri = appendAsiParam(appendUtmParams(uri), sdkPrefs.dataCollectorConfig.asiParam)
            MinevelLogger.d("handle deep link: %s -> %s, %s", uri, finalUri, sdkPrefs.dataCollectorConfig.asiParam)
            val eventData =
                JSONObject().apply {
                    // The event's url is the original link, while its params come from the
                    // rewritten uri.
                    put("url", uri.toString())
                    put("last_app_launched_time", lastLaunchTime)
                    put("timestamp", now)
                    UtmParams.EXTENDED_UTM_PARAMS.forEach { key ->
                        val values = finalUri.getQueryParameters(key)
                        if (!values.isNullOrEmpty()) {
                            this.put(key, values.joinToString(","))
                        }
                    }
                }
            Minevel.logEvent("aiq_deep_link_redirected", eventData)
            // Held because addRecord reads stored records, rewrites both caches and saves.
            synchronized(this) {
                // A zero window turns off record storage, though the event above is still logged.
                if (sdkPrefs.dataCollectorConfig.attributionWindow > 0) {
                    addRecord(context, finalUri, now)
                }
            }
        } catch (t: Throwable) {
            MinevelLogger.d(t, "handle deep link failed: %s", uri)
        }
    }

    /**
     * Clears only memory; stored records remain, and the zeroed expiry makes the next
     * getAttribution reload them.
     */
    fun clearCache() {
        MinevelLogger.d("reset attribution cache")
        synchronized(this) {
            attributionExpiry = 0
            attributionJson = null
        }
    }

    fun getAttribution(context: Context): JSONObject? {
        synchronized(this) {
            return if (SdkPreferences(context).dataCollectorConfig.attributionWindow == 0L) {
                null
            } else if (attributionJson == null || attributionExpiry <= System.currentTimeMillis()) {
                loadRecords(context)
                attributionJson
            } else {
                attributionJson
            }
        }
    }

    fun loadRecords(context: Context): List<DeepLinkRecord> {
        // Re-entering this lock from getAttribution on the same thread is allowed, as JVM monitors
        // are reentrant.
        synchronized(this) {
            val attributionWindow = SdkPreferences(context).dataCollectorConfig.attributionWindow
            if (attributionWindow == 0L) {
                attributionJson = null
                attributionExpiry = 0
                return emptyList()
            }

            val preferences = SdkUtils.getSharedPreferences(context, "deep_link")
            val rawRecords = preferences.getStringSet("deep_link_records", null)
            val records = mutableListOf<DeepLinkRecord>()
            rawRecords?.forEach { record ->
                DeepLinkRecord.fromJsonString(record)?.let { records.add(it) }
            }

            if (records.isEmpty()) {
                attributionJson = null
                attributionExpiry = 0
                return emptyList()
            }

            val oldCount = records.size
            // With now 10,000,000 ms and a 3600 s window the cutoff is 6,400,000, so a record at
            // 6,000,000 is dropped. If the window exceeds the current time the cutoff is not
            // positive and every record is dropped.
            val firstRecordTime = System.currentTimeMillis() - attributionWindow * 1000
            val filteredRecords =
                records.filter {
                    firstRecordTime > 0 && it.timestamp >= firstRecordTime
                }
            // Forces a write only when expired records were removed.
            return saveRecords(context, filteredRecords, oldCount != filteredRecords.size)
        }
    }

    /**
     * Three exclusive sources are tried in order: gclid or gclsrc, then cs, then dl. Values are
     * appended, so an existing utm_source stays and later reads join both with a comma.
     */
    fun appendUtmParams(uri: Uri): Uri {
        val builder = uri.buildUpon()
        val gclidArray = uri.getQueryParameters("gclid")
        val gclsrcArray = uri.getQueryParameters("gclsrc")
        if (!gclidArray.isNullOrEmpty() || !gclsrcArray.isNullOrEmpty()) {
            // ?gclid=abc becomes utm_source=google, utm_medium=cpc and utm_campaign=abc.
            builder.appendQueryParameter("utm_source", "google")
                .appendQueryParameter("utm_medium", "cpc")
            if (!gclidArray.isNullOrEmpty()) {
                gclidArray.forEach { builder.appendQueryParameter("utm_campaign", it) }
            }
            if (!gclsrcArray.isNullOrEmpty()) {
                gclsrcArray.forEach { builder.appendQueryParameter("utm_source_platform", it) }
            }
        } else {
            // short campaign params (cs, cm, cn, cc, ck) map to utm params
            val cs = uri.getQueryParameters("cs")
            // cm, cn, cc and ck are mapped only when cs is present.
            if (!cs.isNullOrEmpty()) {
                cs.forEach { builder.appendQueryParameter("utm_source", it) }
                uri.getQueryParameters("cm")
                    .forEach { builder.appendQueryParameter("utm_medium", it) }
                uri.getQueryParameters("cn")
                    .forEach { builder.appendQueryParameter("utm_campaign", it) }
                uri.getQueryParameters("cc")
                    .forEach { builder.appendQueryParameter("utm_content", it) }
                uri.getQueryParameters("ck")
                    .forEach { builder.appendQueryParameter("utm_term", it) }
            } else {
                // utm params may be carried by a link in the "dl" param
                val documentLocation = uri.getQueryParameters("dl")
                if (!documentLocation.isNullOrEmpty()) {
                    var appendUtm = false
                    // Each dl value is parsed as a uri; only those carrying utm_source contribute
                    // their UTM_PARAMS values, and parse failures are logged and skipped.
                    documentLocation.forEach { location ->
                        try {
                            val temp = Uri.parse(location)
                            val tempUtmSource = temp.getQueryParameters("utm_source")
                            if (tempUtmSource.isNotEmpty()) {
                                appendUtm = true
                                UtmParams.UTM_PARAMS.forEach { key ->
                                    temp.getQueryParameters(key)
                                        .forEach { builder.appendQueryParameter(key, it) }
                                }
                            }
                        } catch (t: Throwable) {
                            MinevelLogger.d(t, "parse document location failed: %s", location)
                        }
                    }
                    if (appendUtm) return builder.build()
                }
                // No dl value carried utm_source, so the input uri is returned as is.
                return uri
            }
        }

        return builder.build()
    }

    /**
     * With asiField "cid", ?cid=7 gains asi=7. The uri is returned unchanged when the field name
     * is empty, asi is already present or the named key is absent.
     */
    fun appendAsiParam(
        uri: Uri,
        asiField: String?,
    ): Uri {
        if (asiField.isNullOrEmpty()) {
            return uri
        }
        if (uri.getQueryParameters("asi").isNotEmpty()) {
            // the uri already carries an asi param
            return uri
        }
        val asiFieldValues = uri.getQueryParameters(asiField)
        if (asiFieldValues.isEmpty()) {
            return uri
        }
        val builder = uri.buildUpon()
        asiFieldValues.forEach { builder.appendQueryParameter("asi", it) }
        return builder.build()
    }
}
