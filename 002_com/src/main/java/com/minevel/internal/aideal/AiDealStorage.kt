/*
 * Keeps AI deal session values in CacheStorage, where every write carries a lifetime in seconds.
 * The save helpers use a fixed lifetime, and extendSessionIds rewrites both session ids with the
 * caller's lifetime.
 */
package com.minevel.internal.aideal

import android.app.Application
import com.minevel.common.CacheStorage

internal class AiDealStorage(application: Application)
    : CacheStorage(application) {

    // Entries expire after two hours
    fun saveString(key: String, value: String) = putString(key, value, 7200)

    fun saveInt(key: String, value: Int) = putInt(key, value, 7200)

    /**
     * A missing id is skipped rather than written back.
     */
    fun extendSessionIds(maxAge: Int) {
        getString("aiDealUsid")?.let { putString("aiDealUsid", it, maxAge) }
        getString("aiDealSid")?.let { putString("aiDealSid", it, maxAge) }
    }

    fun clearSessionIds() {
        remove("aiDealUuid")
        remove("aiDealUsid")
        remove("aiDealSid")
    }
}
