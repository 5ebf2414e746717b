/*
 * Builds the campaign list from JSON, reading the version number with 0 as the default when the
 * key is absent.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.optJSONObjects
import org.json.JSONObject

class CampaignList private constructor(
    val campaigns: List<Campaign>,
    private val versionNo: Long
) {
    companion object {
        @JvmStatic
        fun fromJson(jsonObject: JSONObject): CampaignList {
            val campaigns = jsonObject.optJSONObjects("campaigns")
                .mapNotNull { item -> Campaign.parse(item) }
            val versionNo = jsonObject.optLong("versionNo", 0L)
            return CampaignList(campaigns, versionNo)
        }
    }
}
