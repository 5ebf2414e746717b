@file:JvmName("JSONHelper")

package com.minevel.common.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing or non-array key gives an empty list, and a non-object element throws JSONException.
 */
fun JSONObject.optJSONObjects(name: String): List<JSONObject> = synchronized(this) {
    arrayListOf<JSONObject>().also { out ->
        optJSONArray(name)?.also { array ->
            repeat(array.length()) { i ->
                out.add(array.getJSONObject(i))
            }
        }
    }
}

fun JSONObject.optClone(vararg names: String): JSONObject {
    return JSONObject().also { out ->
        optCopy(out, *names)
    }
}

fun JSONObject.optCopy(to: JSONObject, vararg names: String) {
    synchronized(this) {
        names.forEach { name ->
            this.opt(name)?.also { value ->
                to.put(name, value)
            }
        }
    }
}

/**
 * Non-string values, numbers included, return the fallback instead of being converted.
 */
fun JSONObject.getString(name: String, fallback: String?): String? = synchronized(this) {
    when (val value = this.opt(name)) {
        is String -> value
        else -> fallback
    }
}

fun JSONObject.toMap(): Map<String, Any> {
    return synchronized(this) {
        linkedMapOf<String, Any>().also { out ->
            for (key in keys()) {
                out[key] = get(key)
            }
        }
    }
}

/**
 * Every element must already be a Long, and any other type throws ClassCastException.
 */
fun JSONArray.toLongList(): List<Long> = synchronized(this) {
    arrayListOf<Long>().also { out ->
        repeat(length()) { i ->
            out.add(get(i) as Long)
        }
    }
}
