/*
 * Declares a callback-based contract for fetching recommendation tags or products for one
 * scenario: a Request goes in, and the outcome goes to onSuccess or onError.
 */
package com.minevel.aiqua.api

import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.Request

interface RecommendationScenario {
    val scenarioId: String

    /**
     * Both callbacks are nullable, and both methods return Unit, so results reach the caller only
     * through the callbacks.
     */
    @Throws(IllegalArgumentException::class)
    fun getTags(request: Request, onSuccess: ((TagsResponse) -> Unit)?, onError: ((Throwable) -> Unit)?)
    @Throws(IllegalArgumentException::class)
    fun getProducts(request: Request, onSuccess: ((ProductsResponse) -> Unit)?, onError: ((Throwable) -> Unit)?)
}
