/*
 * Reads and writes the optional fb_push_payload map and fb_push_card object; a missing or
 * non-object key gives null.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.toMap
import org.json.JSONObject

data class FBCreative private constructor(
    val fbPushPayload: Map<String, Any?>?,
    val fbPushCard: FbPushCard?
) {
    companion object {
        fun fromJson(jsonObject: JSONObject): FBCreative {
            return FBCreative(
                jsonObject.optJSONObject("fb_push_payload")?.toMap(),
                jsonObject.optJSONObject("fb_push_card")?.let { FbPushCard.fromJson(it) }
            )
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            // JSONObject.put with a null value removes the key, so a null payload or card is left
            // out of the output rather than written as null.
            put("fb_push_payload", fbPushPayload?.let(::JSONObject))
            put("fb_push_card", fbPushCard?.toJson())
        }
    }
}
