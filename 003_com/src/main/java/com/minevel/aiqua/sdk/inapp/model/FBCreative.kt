/*
 * Wraps two optional parts, a payload map and a push card, and converts them to and from JSON.
 * Either part may be null.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.JSONHelper
import org.json.JSONObject

data class FBCreative private constructor(
    val fbPushPayload: Map<String, Any>?,
    val fbPushCard: FbPushCard?
) {

    /**
     * org.json removes a key when put is given null, so a null part is left out of the output.
     */
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put(KEY_FB_PUSH_PAYLOAD, fbPushPayload?.let { JSONObject(it) })
        put(KEY_FB_PUSH_CARD, fbPushCard?.toJsonObject())
    }

    companion object {

        private const val KEY_FB_PUSH_PAYLOAD = "fb_push_payload"
        private const val KEY_FB_PUSH_CARD = "fb_push_card"

        /**
         * A key holding something other than an object reads as null. A payload object is turned
         * into a map by JSONHelper.toMap.
         */
        @JvmStatic
        fun from(jsonObject: JSONObject): FBCreative = jsonObject.run {
            FBCreative(
                fbPushPayload = optJSONObject(KEY_FB_PUSH_PAYLOAD)?.let { JSONHelper.toMap(it) },
                fbPushCard = optJSONObject(KEY_FB_PUSH_CARD)?.let { FbPushCard.from(it) }
            )
        }
    }
}
