/*
 * Parses a JSON object into a list of campaigns plus a version number; fromJson is the only way to
 * build one because the constructor is private.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.optJSONObjects
import org.json.JSONObject

/**
 * Campaign list - (["campaigns"])
 */
data class CampaignList private constructor(
    // Array of campaigns (["campaigns"])
    val campaigns: List<Campaign>,
    // Version number (["versionNo"])
    val versionNo: Long
) {
    companion object {
        @JvmStatic
        fun fromJson(jsonObject: JSONObject): CampaignList {
            val campaignList = mutableListOf<Campaign>()
            // Any entry for which Campaign.fromJson returns null is skipped, so the list can be
            // shorter than the JSON array.
            jsonObject.optJSONObjects("campaigns").forEach {
                val campaign = Campaign.fromJson(it)
                if (campaign != null) {
                    campaignList.add(campaign)
                }
            }
            val versionNo = jsonObject.optLong("versionNo", 0)

            return CampaignList(campaignList, versionNo)
        }
    }
}
