/*
 * Reads a stored-event limit from JSON and keeps it within 200 to 5000, falling back to 200 when
 * the text cannot be parsed; toJson writes the clamped value back under the same key.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.MinevelLogger
import org.json.JSONObject

internal data class EventStorage(val maxCount: Int) {
    companion object parser {
        fun parse(rawJson: String): EventStorage {
            return try {
                val model = JSONObject(rawJson)
                // optInt gives 0 for a missing or non-numeric key, which lands in the else branch;
                // for example 0 or 150 becomes 200, and 8000 becomes 5000.
                val maxCount = model.optInt("maxCount")
                // Clamp the configured count into 200..5000
                when {
                    maxCount in 200..5000 -> {
                        EventStorage(maxCount)
                    }

                    maxCount > 5000 -> {
                        EventStorage(5000)
                    }

                    else -> {
                        EventStorage(200)
                    }
                }
            } catch (t: Throwable) {
                MinevelLogger.d(t, "parse event storage failed: %s", rawJson)
                EventStorage(200)
            }
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().put("maxCount", maxCount)
    }
}
