/*
 * Forwards Minevel's product recommendation JSONObject, unchanged, to a CompletionHandler.
 */
package com.syleza.sdk

import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult

import org.json.JSONObject

class ProductRecommendationCallbackAdapter(
    private val completion: CompletionHandler,
) : AsyncResult<JSONObject?>() {
    override fun onSuccess(result: JSONObject?) = completion.onComplete(result)

    /**
     * Errors reach the handler only as null; the error name, message and throwable are dropped.
     */
    override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) =
        completion.onComplete(null)
}
