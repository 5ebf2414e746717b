/*
 * Decides from the stored recommendation config whether recommendations apply. It then selects the
 * recent logged events to feed them, capping how many are kept for each key event.
 */
package com.minevel.aiqua.recommendation

import com.minevel.aiqua.sdk.db.logged_event.LoggedEventStore
import com.minevel.aiqua.sdk.model.LoggedEvent
import com.minevel.aiqua.sdk.repo.PreferenceStore

object RecommendationGuard {

    fun isConfigured(preferenceRepository: PreferenceStore): Boolean {
        val config = preferenceRepository.recommendationConfig?.recentEvents
        // Needs a recentEvents config with a positive count cap, a positive duration and at least
        // one key event.
        return config != null &&
            config.maxCountByKey > 0 &&
            config.duration > 0 &&
            config.keyEvents.isNotEmpty()
    }

    @JvmStatic
    fun isRecommendationEnabled(preferenceRepository: PreferenceStore): Boolean {
        // The POST-API preference alone also enables recommendations, even when no recent-events
        // config is set.
        return isConfigured(preferenceRepository) ||
            preferenceRepository.recommendationConfig?.preferPostApi == true
    }

    @JvmStatic
    fun selectRecommendableEvents(
        preferenceRepository: PreferenceStore,
        loggedEventDbAdapter: LoggedEventStore
    ): List<LoggedEvent> {
        if (!isConfigured(preferenceRepository)) return emptyList()
        // Read again to get a non-null reference to the config.
        val config = preferenceRepository.recommendationConfig?.recentEvents ?: return emptyList()
        val eventCountByKey = mutableMapOf<String, Int>()
        val allRecentEvents = loggedEventDbAdapter.getEventsSince(
            System.currentTimeMillis() - config.duration * 1000
        )
        config.keyEvents.forEach { key ->
            eventCountByKey[key] = 0
        }

        // Counts are updated while filtering so each key is capped at maxCountByKey
        return allRecentEvents.filter { loggedEvent ->
            val eventCount = eventCountByKey[loggedEvent.name]
            if (eventCount != null && eventCount < config.maxCountByKey) {
                // An event without a non-empty payload uuid is dropped and does not use up its
                // key's quota. With a cap of 2, only the first two events with a uuid per key are
                // kept, in the order getEventsSince returns them.
                val payloadUuid = loggedEvent.payload?.optString("uuid").orEmpty()
                if (payloadUuid.isNotEmpty()) {
                    eventCountByKey[loggedEvent.name] = eventCount + 1
                    return@filter true
                }
            }
            false
        }
    }
}
