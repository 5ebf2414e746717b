/*
 * Builds the whole remote configuration from one JSON object and writes it back in the same shape.
 * The push-booster settings fall back to false, 0 and 1 when their keys are absent. Each nested
 * section is handed, as a re-serialised string, to its own parser. A section stays null when its
 * key is missing or is not an object. toJson mirrors parse key for key, and because org.json drops
 * keys put with null, absent sections are omitted rather than written as null.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.remoteconfig.GeofenceConfig
import org.json.JSONObject

internal data class RemoteConfig(
    val enablePushBooster: Boolean,
    val pbFetchInterval: Long,
    val pbMaxCampaigns: Int,
    val endpoints: Endpoints?,
    val analytics: Analytics?,
    val aiDeal: AiDealConfig?,
    val retailMediaNetwork: RmnConfig?,
    val dataCollector: DataCollector?,
    val eventStorage: EventStorage?,
    val recommendation: RecommendationConfig?,
    val geofence: GeofenceConfig?
) {

    companion object parser {
        fun parse(rawJson: String): RemoteConfig {
            // Malformed top-level JSON throws here, and so can Endpoints.parse. EventStorage and
            // RecommendationConfig catch their own errors and return defaults instead.
            val config = JSONObject(rawJson)
            return RemoteConfig(
                enablePushBooster = config.optBoolean("enablePushBooster", false),
                pbFetchInterval = config.optLong("pbFetchInterval", 0L),
                pbMaxCampaigns = config.optInt("pbMaxCampaigns", 1),
                endpoints = config.optJSONObject("endpoints")?.toString()?.let {
                    // The nested object is turned back into text because each section parser takes
                    // a raw JSON string, and that text is then parsed a second time inside the
                    // parser.
                    Endpoints.parser.parse(it)
                },
                analytics = config.optJSONObject("analytics")?.toString()?.let {
                    Analytics.parse(it)
                },
                aiDeal = config.optJSONObject("aiDeal")?.toString()?.let {
                    AiDealConfig.parse(it)
                },
                retailMediaNetwork = config.optJSONObject("retailMediaNetwork")?.toString()?.let {
                    RmnConfig.parse(it)
                },
                dataCollector = config.optJSONObject("dataCollector")?.toString()?.let {
                    DataCollector.parse(it)
                },
                eventStorage = config.optJSONObject("eventStorage")?.toString()?.let {
                    EventStorage.parser.parse(it)
                },
                recommendation = config.optJSONObject("recommendation")?.toString()?.let {
                    RecommendationConfig.parser.parse(it)
                },
                geofence = config.optJSONObject("geofence")?.toString()?.let {
                    GeofenceConfig.fromJSON(it)
                }
            )
        }
    }

    fun toJson(): JSONObject {
        // Because pbMaxCampaigns defaults to 1 in parse, a config read from JSON without that key
        // writes 1 back here instead of leaving the key absent.
        return JSONObject().put("enablePushBooster", enablePushBooster)
            .put("pbFetchInterval", pbFetchInterval)
            .put("pbMaxCampaigns", pbMaxCampaigns)
            .put("endpoints", endpoints?.toJson())
            .put("analytics", analytics?.toJson())
            .put("aiDeal", aiDeal?.toJson())
            .put("retailMediaNetwork", retailMediaNetwork?.toJson())
            .put("dataCollector", dataCollector?.toJson())
            .put("eventStorage", eventStorage?.toJson())
            .put("recommendation", recommendation?.toJson())
            .put("geofence", geofence?.toJson())
    }
}
