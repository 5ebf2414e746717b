/*
 * Parses the recommendation section into a flag and a nested recent-events block, and serialises
 * both back with toJson. Missing fields and unparseable input fall back to defaults.
 * RecommendationConfig.parse re-serialises the recentEvents object and hands that string to
 * RecentEvents.parse. A failure inside RecentEvents.parse is caught there, so it yields default
 * RecentEvents while the outer flag is kept.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.MinevelLogger
import org.json.JSONArray
import org.json.JSONObject

internal data class RecommendationConfig(val preferPostApi: Boolean = false, val recentEvents: RecentEvents = RecentEvents()) {

    companion object parser {
        fun parse(rawJson: String): RecommendationConfig {
            return try {
                val model = JSONObject(rawJson)
                val preferPostApi = model.optBoolean("preferPostApi", false)
                // When recentEvents is missing or is not an object, optJSONObject gives null, so
                // the default applies: zero duration, no key events and zero maxCountByKey.
                val recentEvents = model.optJSONObject("recentEvents")?.toString()?.let {
                    RecentEvents.parser.parse(it)
                } ?: RecentEvents()
                RecommendationConfig(preferPostApi, recentEvents)
            } catch (t: Throwable) {
                MinevelLogger.d(t, "parse recommendation config failed: %s", rawJson)
                RecommendationConfig()
            }
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().put("preferPostApi", preferPostApi).put("recentEvents", recentEvents.toJson())
    }

    internal data class RecentEvents(val duration: Long = 0, val keyEvents: List<String> = emptyKeyEvents, val maxCountByKey: Int = 0) {
        companion object parser {
            /**
             * The same empty list serves as the keyEvents default, both in the constructor and
             * when the array is missing from the JSON.
             */
            val emptyKeyEvents = listOf<String>()

            fun parse(rawJson: String): RecentEvents {
                return try {
                    val model = JSONObject(rawJson)
                    val duration = model.optLong("duration", 0L)
                    val keyEvents = model.optJSONArray("keyEvents")?.let { jsonArray ->
                        mutableListOf<String>().apply {
                            // If reading any element throws, the catch below returns a default
                            // RecentEvents, which also discards the duration and maxCountByKey
                            // already read.
                            for (i in 0 until jsonArray.length()) {
                                add(jsonArray.getString(i))
                            }
                        }
                    } ?: emptyKeyEvents
                    val maxCountByKey = model.optInt("maxCountByKey", 0)
                    RecentEvents(duration, keyEvents, maxCountByKey)
                } catch (t: Throwable) {
                    MinevelLogger.d(t, "parse recent event failed: %s", rawJson)
                    RecentEvents()
                }
            }
        }

        fun toJson(): JSONObject {
            // Writes the same three keys that parse reads, so a parsed value survives a round
            // trip.
            return JSONObject().put("duration", duration).put("keyEvents", JSONArray(keyEvents.map { it })).put("maxCountByKey", maxCountByKey)
        }
    }
}
