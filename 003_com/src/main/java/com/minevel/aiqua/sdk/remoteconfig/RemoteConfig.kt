/*
 * Holds the SDK settings delivered remotely and converts them between JSON and a typed value.
 * fromJSON reads the top-level scalars with defaults and hands each nested object, re-serialized
 * as a string, to that section's own parser. toJson writes the same keys back, building each
 * nested section from its toJson.
 */
package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONObject

data class RemoteConfig(
    val enablePushBooster: Boolean = false,
    val pbFetchInterval: Long = 0L,
    val pbMaxCampaigns: Int = 1,
    val endpoints: Endpoints? = null,
    val analytics: Analytics? = null,
    val aiDeal: AiDealConfig? = null,
    val retailMediaNetwork: RmnConfig? = null,
    val dataCollector: DataCollector? = null
) {
    companion object {
        fun fromJSON(rawJson: String): RemoteConfig {
            // Throws JSONException when rawJson is not a JSON object, so the caller has to handle
            // that failure.
            val json = JSONObject(rawJson)

            // Missing keys fall back to the same defaults the constructor uses, so
            // {"pbMaxCampaigns":5} yields false, 0, 5 and every nested section null.
            val enablePushBooster = json.optBoolean("enablePushBooster", false)
            val pbFetchInterval = json.optLong("pbFetchInterval", 0L)
            val pbMaxCampaigns = json.optInt("pbMaxCampaigns", 1)
            // optJSONObject gives null when the key is absent or is not an object, so that section
            // stays null instead of failing; the string round trip lets each nested parser take
            // raw text, as this one does.
            val endpoints = json.optJSONObject("endpoints")?.let { 
                Endpoints.fromJSON(it.toString()) 
            }
            val analytics = json.optJSONObject("analytics")?.let { 
                Analytics.fromJSON(it.toString()) 
            }
            val aiDeal = json.optJSONObject("aiDeal")?.let { 
                AiDealConfig.fromJSON(it.toString()) 
            }
            val retailMediaNetwork = json.optJSONObject("retailMediaNetwork")?.let { 
                RmnConfig.fromJSON(it.toString()) 
            }
            val dataCollector = json.optJSONObject("dataCollector")?.let { 
                DataCollector.fromJSON(it.toString()) 
            }

            return RemoteConfig(
                enablePushBooster = enablePushBooster,
                pbFetchInterval = pbFetchInterval,
                pbMaxCampaigns = pbMaxCampaigns,
                endpoints = endpoints,
                analytics = analytics,
                aiDeal = aiDeal,
                retailMediaNetwork = retailMediaNetwork,
                dataCollector = dataCollector
            )
        }
    }

    fun toJson(): JSONObject {
        return JSONObject()
            .put("enablePushBooster", enablePushBooster)
            .put("pbFetchInterval", pbFetchInterval)
            .put("pbMaxCampaigns", pbMaxCampaigns)
            .put("endpoints", endpoints?.toJson())
            .put("analytics", analytics?.toJson())
            .put("aiDeal", aiDeal?.toJson())
            .put("retailMediaNetwork", retailMediaNetwork?.toJson())
            .put("dataCollector", dataCollector?.toJson())
    }
}
