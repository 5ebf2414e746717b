/*
 * Binds one scenario ID to RecommendationApi and routes each request to the matching API call
 * based on its concrete type. Callbacks are forwarded unchanged.
 */
package com.minevel.aiqua.recommendation

import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.PopularTagsRequest
import com.minevel.aiqua.api.request.ProductToTagsRequest
import com.minevel.aiqua.api.request.Request
import com.minevel.aiqua.api.request.TagToTagsRequest
import com.minevel.aiqua.api.request.TagsToProductsRequest
import com.minevel.aiqua.api.request.UserToTagsRequest

class RecommendationScenarioImpl(
    override val scenarioId: String,
    private val recommendationService: RecommendationApi
): RecommendationScenario {
    /**
     * Handles only the four tag request types. Any other type, including TagsToProductsRequest,
     * throws IllegalArgumentException here instead of calling onError.
     */
    override fun getTags(request: Request, onSuccess: (TagsResponse) -> Unit, onError: (Throwable) -> Unit) {
        if (request is PopularTagsRequest) {
            recommendationService.getPopularTags(scenarioId, request, onSuccess, onError)
        } else if (request is UserToTagsRequest) {
            recommendationService.getUserToTags(scenarioId, request, onSuccess, onError)
        } else if (request is ProductToTagsRequest) {
            recommendationService.getProductToTags(scenarioId, request, onSuccess, onError)
        } else if (request is TagToTagsRequest) {
            recommendationService.getTagToTags(scenarioId, request, onSuccess, onError)
        } else {
            throw IllegalArgumentException("Request type is not supported")
        }
    }

    /**
     * Handles only TagsToProductsRequest. Any other request type throws at once rather than
     * reaching onError.
     */
    override fun getProducts(request: Request, onSuccess: (ProductsResponse) -> Unit, onError: (Throwable) -> Unit) {
        if(request is TagsToProductsRequest){
            recommendationService.getTagsToProducts(scenarioId, request, onSuccess, onError)
        }else{
            throw IllegalArgumentException("Request type is not supported")
        }
    }
}
