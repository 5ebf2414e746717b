/*
 * Adds JSONObject and JSONArray readers for nested objects, typed strings, maps and long lists,
 * each holding the receiver's monitor while it reads.
 */
package com.minevel.common.json

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.optJSONObjects(name: String): List<JSONObject> = synchronized(this) {
  val value = ArrayList<JSONObject>()
  // A missing or non-array value leaves the list empty, and a non-object element makes
  // getJSONObject throw.
  optJSONArray(name)?.run {
    for (i in 0 until length())
      value.add(getJSONObject(i))
  }
  value
}

fun JSONObject.getString(name: String, defValue: String?) = synchronized(this) {
  // A value that is present but not a string, such as 5, also yields defValue.
  when (val v = opt(name)) {
    is String -> v
    else -> defValue
  }
}

fun JSONObject.toMap() = synchronized(this) {
  val map = mutableMapOf<String, Any>()
  val keys = keys()
  while (keys.hasNext()) {
    val key = keys.next()
    val value = get(key)
    map[key] = value
  }
  map
}

fun JSONArray.toLongList(): List<Long> = synchronized(this) {
  val list = mutableListOf<Long>()
  for (i in 0 until length()) {
    // Throws ClassCastException for any element that is not a number.
    val item = (get(i) as Number).toLong()
    list.add(item)
  }
  list
}
