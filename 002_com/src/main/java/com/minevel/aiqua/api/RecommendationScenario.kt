/*
 * Defines a recommendation scenario that fetches tags or products for a Request and reports the
 * outcome through success or error callbacks.
 */
package com.minevel.aiqua.api

import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.Request

interface RecommendationScenario {
    val scenarioId: String

    /**
     * Both fetch methods return Unit, so results and failures arrive only through the callbacks.
     */
    fun getTags(request: Request, onSuccess: (TagsResponse) -> Unit, onError: (Throwable) -> Unit)
    fun getProducts(request: Request, onSuccess: (ProductsResponse) -> Unit, onError: (Throwable) -> Unit)
}
