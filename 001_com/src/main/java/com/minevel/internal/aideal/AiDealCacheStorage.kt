/*
 * Wraps the shared cache storage so saved values expire after a fixed two hours, while the
 * session-id entries can be re-stored with a different max age or removed as a group.
 */
package com.minevel.internal.aideal

import android.app.Application
import com.minevel.common.CacheStorage

internal class AiDealCacheStorage(application: Application) : CacheStorage(application) {
    fun saveString(key: String, value: String) {
        super.putString(key, value, SID_EXPIRY)
    }

    fun saveInt(key: String, value: Int) {
        super.putInt(key, value, SID_EXPIRY)
    }

    // Re-stores the cached session ids with a new max age.
    fun refreshSessionIds(maxAge: Int) {
        // The uuid entry is not refreshed here, so it keeps its original expiry, and a key whose
        // value reads back null is skipped.
        super.getString("aiDealUsid")?.let { super.putString("aiDealUsid", it, maxAge) }
        super.getString("aiDealSid")?.let { super.putString("aiDealSid", it, maxAge) }
    }

    fun clearSessionIds() {
        remove("aiDealUuid")
        remove("aiDealUsid")
        remove("aiDealSid")
    }

    companion object {
        // Two hours, in seconds.
        private const val SID_EXPIRY = 2 * 60 * 60
    }
}
