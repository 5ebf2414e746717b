package com.minevel.common.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * Alternative to [JSONObject.optJSONArray] that returns a list of
 * [JSONObject].
 */
fun JSONObject.optJSONObjects(name: String): List<JSONObject> {
    // Locks on the receiver, so readers that synchronize on the same object see a consistent
    // array. A missing key gives an empty list. An element that is not an object makes
    // getJSONObject throw.
    synchronized(this) {
        return mutableListOf<JSONObject>().apply {
            optJSONArray(name)?.let {
                val arrSize = it.length()
                for (i in 0 until arrSize) {
                    add(it.getJSONObject(i))
                }
            }
        }
    }
}

/**
 * Thread safe alternative to [JSONObject.optString].
 * Note: this version will not attempt to convert the value
 * into string.
 */
fun JSONObject.getString(name: String, fallback: String): String {
    synchronized(this) {
        // Non-string values fall back: a stored 5 or JSONObject.NULL returns fallback, not "5".
        return opt(name) as? String ?: fallback
    }
}

/**
 * Returns a `Map` of a `JSONObject`
 */
fun JSONObject.toMap(): Map<String, Any> {
    synchronized(this) {
        return mutableMapOf<String, Any>().also {
            keys().forEach { keyStr ->
                val value = get(keyStr)
                it[keyStr] = value
            }
        }
    }
}

/**
 * Returns a `List` of `Long` from a `JSONArray`
 */
fun JSONArray.toLongList(): List<Long> {
    // Precondition: every element must be a number; any other type throws ClassCastException.
    synchronized(this) {
        val list = mutableListOf<Long>()
        for (i in 0 until this.length()) {
            list.add((this.get(i) as Number).toLong())
        }
        return list
    }
}
