/*
 * Feeds the Completion callback a JSONArray in every case, including errors, which give an empty
 * one.
 */
package com.syleza.sdk

import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult

import org.json.JSONArray
import org.json.JSONObject

class RecommendationCompletionAdapter(private val completion: Completion) : AsyncResult<JSONObject?>() {
    /**
     * A null result, or a missing or non-array "items" key, also gives an empty array.
     */
    override fun onSuccess(result: JSONObject?) =
        completion.onComplete(result?.optJSONArray("items") ?: JSONArray())

    override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) =
        completion.onComplete(JSONArray())
}
