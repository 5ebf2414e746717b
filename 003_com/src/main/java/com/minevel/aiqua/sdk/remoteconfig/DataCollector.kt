package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONObject

/**
 * Configuration for data collection
 *
 * @property batchInterval interval to batch collection data between two requests
 * @property deepLinkAttributionWindow attribution window for deep links
 * @property trackInstallReferrer whether the install referrer is tracked
 * @property appendAdvertisingId whether the Advertising ID is appended
 * @property asiField optional ASI field, null when absent or empty
 */
data class DataCollector(
    val batchInterval: Long = 15L,
    val deepLinkAttributionWindow: Long = 0L,
    val trackInstallReferrer: Boolean = false,
    val appendAdvertisingId: Boolean = false,
    val asiField: String? = null,
) {
    /**
     * A null asiField is left out, since JSONObject.put with a null value removes the key;
     * fromJSON then reads the missing key back as null.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("batchInterval", batchInterval)
            .put("deepLinkAttributionWindow", deepLinkAttributionWindow)
            .put("trackInstallReferrer", trackInstallReferrer)
            .put("appendAdvertisingId", appendAdvertisingId)
            .put("asiField", asiField)

    companion object {
        /**
         * Create the [DataCollector] from JSON, falling back to the defaults if parsing fails
         *
         * @param rawJson JSON object with the keys as [DataCollector.toJson]
         */
        fun fromJSON(rawJson: String): DataCollector {
            // Any parse failure, such as malformed JSON, yields a DataCollector with every default
            // rather than a partly filled one. Absent keys fall back to the same defaults as the
            // constructor, e.g. batchInterval 15.
            return runCatching {
                val dataCollector = JSONObject(rawJson)
                DataCollector(
                    batchInterval = dataCollector.optLong("batchInterval", 15L),
                    deepLinkAttributionWindow = dataCollector.optLong("deepLinkAttributionWindow", 0L),
                    trackInstallReferrer = dataCollector.optBoolean("trackInstallReferrer", false),
                    appendAdvertisingId = dataCollector.optBoolean("appendAdvertisingId", false),
                    asiField = dataCollector.optString("asiField").takeIf { it.isNotEmpty() },
                )
            }.getOrElse { DataCollector() }
        }
    }
}
