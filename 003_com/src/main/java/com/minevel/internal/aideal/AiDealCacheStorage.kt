/*
 * Stores aiDeal values in the shared cache storage. Each value is written with a fixed 7200-second
 * max age (the 120 minutes noted below). The usid and sid form the session pair, and the uuid is
 * removed only by renewUser().
 */
package com.minevel.internal.aideal

import android.app.Application
import com.minevel.common.CacheStorage

class AiDealCacheStorage(application: Application) : CacheStorage(application) {

    companion object {
        private const val MAX_AGE = 120 * 60 // 120 minutes
    }

    fun putString(key: String, value: String) {
        putString(key, value, MAX_AGE)
    }

    fun putLong(key: String, value: Long) {
        putLong(key, value, MAX_AGE)
    }

    fun putInt(key: String, value: Int) {
        putInt(key, value, MAX_AGE)
    }

    /**
     * Rewrites each session key that is still present, using the new max age. A missing key is
     * skipped, not created.
     */
    fun setSessionExpires(maxAge: Int) {
        getString("aiDealUsid")?.let { usid ->
            putString("aiDealUsid", usid, maxAge)
        }
        getString("aiDealSid")?.let { sid ->
            putString("aiDealSid", sid, maxAge)
        }
    }

    fun resetSession() {
        remove("aiDealUsid")
        remove("aiDealSid")
    }

    fun renewUser() {
        remove("aiDealUuid")
        remove("aiDealUsid")
        remove("aiDealSid")
    }
}
