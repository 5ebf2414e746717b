package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.json.JSONHelper
import org.json.JSONObject

/**
 * Customized endpoints.
 *
 * @property dback dback endpoint
 * @property user user endpoint
 * @property personalization personalization endpoint
 * @property recommendation recommendation endpoint
 * @property cstudio cstudio endpoint
 */
data class Endpoints(
    val dback: String? = null,
    val user: String? = null,
    val personalization: String? = null,
    val recommendation: String? = null,
    val cstudio: String? = null
) {
    /**
     * Null endpoints are left out of the object, because JSONObject.put with a null value removes
     * the key.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("dback", dback)
            .put("user", user)
            .put("personalization", personalization)
            .put("recommendation", recommendation)
            .put("cstudio", cstudio)

    companion object {
        /**
         * Create the [Endpoints] from JSON
         *
         * @param rawJson JSON object with the keys as [Endpoints.toJson]
         */
        fun fromJSON(rawJson: String): Endpoints {
            // Unlike DataCollector.fromJSON, there is no fallback here: malformed JSON makes the
            // JSONObject constructor throw JSONException to the caller.
            val json = JSONObject(rawJson)
            return Endpoints(
                dback = JSONHelper.getString(json, "dback", null),
                user = JSONHelper.getString(json, "user", null),
                personalization = JSONHelper.getString(json, "personalization", null),
                recommendation = JSONHelper.getString(json, "recommendation", null),
                cstudio = JSONHelper.getString(json, "cstudio", null)
            )
        }
    }
}
