/*
 * Stores each value in a private SharedPreferences file beside a key with the ".expires" suffix,
 * which holds its expiry time in epoch milliseconds. Each put writes both keys in one editor
 * before apply. Every getter goes through isValid, which returns null for a missing key and
 * deletes both keys once the time has passed.
 */
package com.minevel.common

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

/** Key-value cache in SharedPreferences where each entry expires after its max age in seconds. */
open class CacheStorage(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun putString(key: String, value: String, maxAgeSec: Int) = put(key, maxAgeSec) { putString(key, value) }

    fun putInt(key: String, value: Int, maxAgeSec: Int) = put(key, maxAgeSec) { putInt(key, value) }

    fun putLong(key: String, value: Long, maxAgeSec: Int) = put(key, maxAgeSec) { putLong(key, value) }

    fun putBoolean(key: String, value: Boolean, maxAgeSec: Int) = put(key, maxAgeSec) { putBoolean(key, value) }

    fun putJSONObject(key: String, value: JSONObject, maxAgeSec: Int) =
        put(key, maxAgeSec) { putString(key, value.toString()) }

    /**
     * Reading a value deleted between the validity check and the read yields the default, so
     * getString returns null and getInt returns 0.
     */
    fun getString(key: String): String? = if (isValid(key)) preferences.getString(key, null) else null

    fun getInt(key: String): Int? = if (isValid(key)) preferences.getInt(key, 0) else null

    fun getBoolean(key: String): Boolean? = if (isValid(key)) preferences.getBoolean(key, false) else null

    /** [default] when the entry is missing, expired or not a JSON object. */
    fun getJSONObject(key: String, default: JSONObject?): JSONObject? {
        // An expired or missing entry returns the caller's default, the same as text that is not a
        // JSON object.
        val text = getString(key) ?: return default
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            default
        }
    }

    fun remove(key: String) {
        // The expiry key is removed with the value, so no stale time is left behind.
        preferences.edit().remove(key).remove(key + EXPIRES_SUFFIX).apply()
    }

    private inline fun put(key: String, maxAgeSec: Int, write: SharedPreferences.Editor.() -> Unit) {
        val editor = preferences.edit()
        editor.write()
        // The multiplication is done in Long so large ages do not overflow Int. For example, 60
        // seconds stored at 1,000,000 ms expires at 1,060,000 ms. A maxAgeSec of zero or less is
        // already expired at the next read.
        editor.putLong(key + EXPIRES_SUFFIX, System.currentTimeMillis() + maxAgeSec * 1000L).apply()
    }

    /** An expired entry is removed here, so every getter sees it as missing. */
    private fun isValid(key: String): Boolean {
        if (!preferences.contains(key)) return false
        // A missing expiry key reads as 0, so an entry without one counts as expired and is
        // removed.
        if (System.currentTimeMillis() < preferences.getLong(key + EXPIRES_SUFFIX, 0L)) return true
        remove(key)
        return false
    }

    private companion object {
        const val PREFERENCES_NAME = "com.minevel.common.cache_storage"
        const val EXPIRES_SUFFIX = ".expires"
    }
}
