/*
 * Holds the list of campaigns together with a version number. from parses each campaign through
 * Campaign.from, and toJsonObject writes each one through Campaign.toJsonObject.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.json.JSONHelper
import org.json.JSONArray
import org.json.JSONObject

internal data class InAppDataModel private constructor(
    val campaigns: List<Campaign>,
    val versionNo: Long
) {

    /**
     * Any exception while building the object is logged at debug level and gives null.
     */
    internal fun toJsonObject(): JSONObject? = kotlin.runCatching {
        JSONObject()
            .put(KEY_CAMPAIGNS, JSONArray(campaigns.map { it.toJsonObject() }))
            .put(KEY_VERSION_NO, versionNo)
    }.onFailure { t -> Loggers.d(t, "to json failed") }.getOrNull()

    companion object {

        private const val KEY_CAMPAIGNS = "campaigns"
        private const val KEY_VERSION_NO = "versionNo"

        // For example, three campaign objects where one lacks "inApp" give a list of two. A
        // missing "versionNo" becomes 0.
        @JvmStatic
        fun from(jsonObject: JSONObject): InAppDataModel = jsonObject.run {
            InAppDataModel(
                // campaigns that fail to parse are skipped
                campaigns = JSONHelper.optJSONObjects(this, KEY_CAMPAIGNS).mapNotNull(Campaign::from),
                versionNo = optLong(KEY_VERSION_NO, 0L)
            )
        }
    }
}
