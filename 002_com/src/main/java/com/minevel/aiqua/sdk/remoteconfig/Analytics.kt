/*
 * Parses and serialises the analytics section of remote config, which nests an Airis block and a
 * Rollbar block. Each parse catches every failure through runCatching and falls back to a
 * default-constructed instance, so every parse returns a non-null object. The outer parse passes
 * each nested object to the inner parsers as JSON text, and toJson rebuilds the same shape.
 */
package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONArray
import org.json.JSONObject

internal data class Analytics(
    val airis: Airis? = null,
    val rollbar: Rollbar? = null,
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("airis", airis?.toJson())
            .put("rollbar", rollbar?.toJson())
    }

    data class Airis(
        val api: String? = null,
        val domain: String? = null,
        val aggregation: Long = 0
    ) {
        fun toJson(): JSONObject {
            return JSONObject()
                .put("api", api)
                .put("domain", domain)
                .put("aggregation", aggregation)
        }

        companion object {
            /**
             * In a parsed object, a missing api or domain becomes an empty string and a missing
             * aggregation becomes 0. Only unparsable text leaves api and domain null.
             */
            fun parse(rawJson: String): Airis{
                return rawJson.runCatching {
                    val json = JSONObject(rawJson)

                    val api = json.optString("api")
                    val domain = json.optString("domain")
                    val aggregation = json.optLong("aggregation")

                    Airis(
                        api = api,
                        domain = domain,
                        aggregation = aggregation
                    )
                }.getOrNull()
                    ?: Airis()
            }
        }
    }

    data class Rollbar(
        val api: String? = null,

        // token in Rollbar
        val token: String? = null,
        val warningToken: String? = null,
        val pushWarningFilters: JSONArray? = null,
    ) {
        fun toJson(): JSONObject {
            return JSONObject()
                .put("api", api)
                .put("token", token)
                .put("warningToken", warningToken)
                .put("pushWarningFilters", pushWarningFilters)
        }

        companion object {

            fun parse(rawJson: String): Rollbar {
                return rawJson.runCatching {
                    val json = JSONObject(rawJson)

                    val api = json.optString("api")
                    val token = json.optString("token")
                    val warningToken = json.optString("warningToken")
                    // optJSONArray gives null when the key is missing or is not an array, and
                    // toJson then omits it.
                    val pushWarningFilters = json.optJSONArray("pushWarningFilters")

                    Rollbar(
                        api = api,
                        token = token,
                        warningToken = warningToken,
                        pushWarningFilters = pushWarningFilters
                    )
                }.getOrNull()
                    ?: Rollbar()
            }
        }
    }

    companion object{
        fun parse(rawJson: String): Analytics {
            // Only unparsable outer text leaves both sections null, via the Analytics() fallback.
            return rawJson.runCatching {
                val json = JSONObject(rawJson)

                // optString returns a nested object as its JSON text, and an empty string when the
                // key is missing. The empty string fails to parse, so a missing section becomes
                // Airis() or Rollbar() rather than null.
                val airis = Airis.parse(json.optString("airis"))
                val rollbar = Rollbar.parse(json.optString("rollbar"))

                Analytics(
                    airis = airis,
                    rollbar = rollbar
                )
            }.getOrNull()
                ?: Analytics()
        }
    }
}
