/*
 * Static helpers that read org.json objects and arrays into Kotlin lists and maps, or copy chosen
 * keys between objects. Each one holds the lock of the instance it reads while it reads.
 */
package com.minevel.common.json

import org.json.JSONArray
import org.json.JSONObject

object JSONHelper {
/**
 * A missing key or a non-array value yields an empty list, while an element that is not an object
 * makes getJSONObject throw.
 */
@JvmStatic fun optJSONObjects(json: JSONObject, name: String): List<JSONObject> = synchronized(json) {
    arrayListOf<JSONObject>().also { out ->
        json.optJSONArray(name)?.also { array ->
            repeat(array.length()) { i ->
                out.add(array.getJSONObject(i))
            }
        }
    }
}

@JvmStatic fun optClone(json: JSONObject, vararg names: String): JSONObject {
    return JSONObject().also { out ->
        optCopy(json, out, *names)
    }
}

@JvmStatic fun optCopy(json: JSONObject, to: JSONObject, vararg names: String) {
    synchronized(json) {
        // Absent keys are skipped, so the target keeps whatever it already held for them, and only
        // the source is locked.
        names.forEach { name ->
            json.opt(name)?.also { value ->
                to.put(name, value)
            }
        }
    }
}

@JvmStatic fun getString(json: JSONObject, name: String, fallback: String?): String? = synchronized(json) {
    // There is no coercion: for {"a":5}, asking for "a" returns the fallback, not "5".
    when (val value = json.opt(name)) {
        is String -> value
        else -> fallback
    }
}

@JvmStatic fun toMap(json: JSONObject): Map<String, Any> {
    return synchronized(json) {
        linkedMapOf<String, Any>().also { out ->
            for (key in json.keys()) {
                // Values go in as stored, so nested objects stay JSONObject instances.
                out[key] = json.get(key)
            }
        }
    }
}

/**
 * Every element must be a number; any other type throws ClassCastException.
 */
@JvmStatic fun toLongList(array: JSONArray): List<Long> = synchronized(array) {
    arrayListOf<Long>().also { out ->
        repeat(array.length()) { i ->
            out.add((array.get(i) as Number).toLong())
        }
    }
}
}
