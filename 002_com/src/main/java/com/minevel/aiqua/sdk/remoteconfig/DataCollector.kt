/*
 * Holds data-collection settings and converts them to and from JSON. The constructor and parse use
 * the same defaults, so malformed text and missing keys both end with a batchInterval of 15, a
 * zero attribution window and both flags off.
 */
package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONObject

internal data class DataCollector(
    val batchInterval: Long = 15,
    val deepLinkAttributionWindow: Long = 0,
    val trackInstallReferrer: Boolean = false,
    val appendAdvertisingId: Boolean = false,
    val asiField: String? = null
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("batchInterval", batchInterval)
            .put("deepLinkAttributionWindow", deepLinkAttributionWindow)
            .put("trackInstallReferrer", trackInstallReferrer)
            .put("appendAdvertisingId", appendAdvertisingId)
            .put("asiField", asiField)
    }

    companion object {

        fun parse(rawJson: String): DataCollector {
            return rawJson.runCatching {
                val json = JSONObject(rawJson)

                // optLong also accepts numeric strings, so "30" gives 30, and it falls back to 15
                // for anything it cannot convert.
                val batchInterval = json.optLong("batchInterval",15)
                val deepLinkAttributionWindow = json.optLong("deepLinkAttributionWindow", 0)
                val trackInstallReferrer = json.optBoolean("trackInstallReferrer", false)
                val appendAdvertisingId = json.optBoolean("appendAdvertisingId", false)
                // An empty or missing asiField is stored as null, which toJson then leaves out of
                // the output.
                val asiField = json.optString("asiField").takeIf { !it.isNullOrEmpty() }

                DataCollector(
                    batchInterval = batchInterval,
                    deepLinkAttributionWindow = deepLinkAttributionWindow,
                    trackInstallReferrer = trackInstallReferrer,
                    appendAdvertisingId = appendAdvertisingId,
                    asiField = asiField
                )
            }.getOrNull() ?: DataCollector()
        }
    }
}
