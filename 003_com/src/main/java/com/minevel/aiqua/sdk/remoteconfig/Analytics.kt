/*
 * Models analytics settings with two optional sections, airis and rollbar, each of which can be
 * written to a JSONObject and parsed back from a raw JSON string. Parsing never throws: malformed
 * input at any level yields an instance with default values instead.
 */
package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONObject

data class Analytics(
    val airis: Airis? = null,
    val rollbar: Rollbar? = null,
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("airis", airis?.toJson())
            .put("rollbar", rollbar?.toJson())
    }

    companion object {
        fun fromJSON(rawJson: String): Analytics {
            val analytics = try {
                val json = JSONObject(rawJson)
                // optString returns a nested object's JSON text, or an empty string when the key
                // is missing. An empty string makes the nested parse fail and fall back to a
                // default Airis or Rollbar, so these fields are never null after parsing.
                val airis = Airis.fromJSON(json.optString("airis"))
                val rollbar = Rollbar.fromJSON(json.optString("rollbar"))
                Analytics(
                    airis = airis,
                    rollbar = rollbar
                )
            } catch (t: Throwable) {
                null
            }
            return analytics ?: Analytics()
        }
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
            fun fromJSON(rawJson: String): Airis {
                val airis = try {
                    val json = JSONObject(rawJson)
                    // A missing api or domain becomes an empty string, not null. A missing or
                    // non-numeric aggregation becomes 0.
                    val api = json.optString("api")
                    val domain = json.optString("domain")
                    val aggregation = json.optLong("aggregation")
                    Airis(
                        api = api,
                        domain = domain,
                        aggregation = aggregation
                    )
                } catch (t: Throwable) {
                    null
                }
                return airis ?: Airis()
            }
        }
    }

    data class Rollbar(val api: String? = null) {
        fun toJson(): JSONObject = JSONObject().put("api", api)

        companion object {
            fun fromJSON(rawJson: String): Rollbar {
                val rollbar = try {
                    val json = JSONObject(rawJson)
                    // As in Airis, a missing api yields an empty string rather than the null
                    // default.
                    val api = json.optString("api")
                    Rollbar(api = api)
                } catch (t: Throwable) {
                    null
                }
                return rollbar ?: Rollbar()
            }
        }
    }
}
