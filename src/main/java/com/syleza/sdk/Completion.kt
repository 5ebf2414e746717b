package com.syleza.sdk

import org.json.JSONArray

/** Receives the items of a legacy recommendation call; an empty array on failure. */
interface Completion {
    fun onComplete(result: JSONArray)
}
