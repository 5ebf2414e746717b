/*
 * Holds four optional endpoint strings read from a JSON object and writes them back under the same
 * four keys, so a parse followed by toJson keeps each value.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.json.getString
import org.json.JSONObject

internal data class Endpoints(val dback: String?, val user: String?, val recommendation: String?, val cstudio: String?) {

    companion object parser {
        /**
         * Malformed JSON makes the JSONObject constructor throw here, and nothing in this method
         * catches it.
         */
        fun parse(rawJson: String): Endpoints {
            val model = JSONObject(rawJson)
            return Endpoints(
                dback = model.getString("dback", null),
                user = model.getString("user", null),
                recommendation = model.getString("recommendation", null),
                cstudio = model.getString("cstudio", null)
            )
        }
    }

    fun toJson(): JSONObject {
        // In org.json, putting a null value removes the key, so absent endpoints are left out of
        // the output rather than written as null.
        return JSONObject().put("dback", dback)
            .put("user", user)
            .put("recommendation", recommendation)
            .put("cstudio", cstudio)
    }
}
