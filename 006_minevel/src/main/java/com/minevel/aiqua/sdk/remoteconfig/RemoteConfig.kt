/*
 * Holds the SDK's remote settings as one immutable value and converts it to and from JSON.
 * fromJson reads three scalar settings with defaults and hands each nested section to that
 * section's own parser. toJson does the reverse by asking each present section for its JSON.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.remoteconfig.GeofenceConfig
import org.json.JSONObject

/**
 * Each section is nullable. It is null whenever its key is missing or holds something other than a
 * JSON object.
 */
data class RemoteConfig(
    val enablePushBooster: Boolean,
    val pbFetchInterval: Long,
    val pbMaxCampaigns: Int,
    val endpoints: EndpointsConfig?,
    val analytics: AnalyticsConfig?,
    val aiDeal: AiDealConfig?,
    val dataCollector: DataCollectorConfig?,
    val eventStorage: EventStorageConfig?,
    val recommendation: RecommendationConfig?,
    val geofence: GeofenceConfig?,
    val mmp: MmpConfig?
) {

    fun toJson(): JSONObject {
        // Sections that are null go through put with a null value, which org.json treats as
        // removing the key. Absent sections are therefore left out of the output rather than
        // written as JSON null.
        return JSONObject()
            .put("enablePushBooster", enablePushBooster)
            .put("pbFetchInterval", pbFetchInterval)
            .put("pbMaxCampaigns", pbMaxCampaigns)
            .put("endpoints", endpoints?.toJson())
            .put("analytics", analytics?.toJson())
            .put("aiDeal", aiDeal?.toJson())
            .put("dataCollector", dataCollector?.toJson())
            .put("eventStorage", eventStorage?.toJson())
            .put("recommendation", recommendation?.toJson())
            .put("geofence", geofence?.toJson())
            .put("mmp", mmp?.toJson())
    }

    companion object {
        fun fromJson(rawJson: String): RemoteConfig {
            // Throws JSONException when the text is not a JSON object, so callers must be ready
            // for a failure here.
            val jsonObject = JSONObject(rawJson)
            val enablePushBooster = jsonObject.optBoolean("enablePushBooster", false)
            val pbFetchInterval = jsonObject.optLong("pbFetchInterval", 0L)
            // Missing or unconvertible scalars fall back to defaults: push booster off, fetch
            // interval 0 and at most 1 campaign.
            val pbMaxCampaigns = jsonObject.optInt("pbMaxCampaigns", 1)
            // Each section is turned back into a string because the section parsers take raw text.
            // When optJSONObject yields null, the safe-call chain skips parsing and the section
            // stays null.
            val endpoints = jsonObject.optJSONObject("endpoints")?.toString()?.let { EndpointsConfig.fromJson(it) }
            val analytics = jsonObject.optJSONObject("analytics")?.toString()?.let { AnalyticsConfig.fromJson(it) }
            val aiDeal = jsonObject.optJSONObject("aiDeal")?.toString()?.let { AiDealConfig.fromJson(it) }
            val dataCollector = jsonObject.optJSONObject("dataCollector")?.toString()?.let { DataCollectorConfig.fromJson(it) }
            val eventStorage = jsonObject.optJSONObject("eventStorage")?.toString()?.let { EventStorageConfig.fromJson(it) }
            val recommendation = jsonObject.optJSONObject("recommendation")?.toString()?.let { RecommendationConfig.fromJson(it) }
            val geofence = jsonObject.optJSONObject("geofence")?.toString()?.let { GeofenceConfig.fromJSON(it) }
            val mmp = jsonObject.optJSONObject("mmp")?.toString()?.let { MmpConfig.fromJson(it) }
            return RemoteConfig(
                enablePushBooster, pbFetchInterval, pbMaxCampaigns, endpoints, analytics,
                aiDeal, dataCollector, eventStorage, recommendation, geofence, mmp
            )
        }
    }

}
