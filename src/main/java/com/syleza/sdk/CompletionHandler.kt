package com.syleza.sdk

import org.json.JSONObject

/** Receives a recommendation result, or null on failure. */
fun interface CompletionHandler {
    fun onComplete(result: JSONObject?)
}
