/*
 * Holds an optional push payload map and an optional card layout. parse yields null for each key
 * that is missing or not a JSON object, and toJson omits null fields, because JSONObject.put with
 * a null value removes the key.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.toMap
import org.json.JSONObject

data class FBCreative private constructor(
    val fbPushPayload: Map<String, Any?>?,
    val fbPushCard: CreativeLayout?
) {
    internal fun toJson(): JSONObject {
        return JSONObject().also { json ->
            json.put("fb_push_payload", fbPushPayload?.let { JSONObject(it) })
            json.put("fb_push_card", fbPushCard?.toJson())
        }
    }

    companion object {
        @JvmStatic
        internal fun parse(jsonObject: JSONObject): FBCreative {
            val map = jsonObject.optJSONObject("fb_push_payload")?.toMap()
            val fbPushCard = jsonObject.optJSONObject("fb_push_card")?.let {
                CreativeLayout.parse(it)
            }
            return FBCreative(map, fbPushCard)
        }
    }
}
