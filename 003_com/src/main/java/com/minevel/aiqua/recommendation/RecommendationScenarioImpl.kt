/*
 * Binds a scenario id to a recommendation service and routes each request type to the matching
 * service call, passing the id along. The four tag requests go through getTags, and the
 * tags-to-products request goes through getProducts. Any other type throws
 * IllegalArgumentException. When the service is null, a supported request does nothing and neither
 * callback runs.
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

internal class RecommendationScenarioImpl(
    override val scenarioId: String,
    private val recommendationService: RecommendationService?
) : RecommendationScenario {

    override fun getTags(
        request: Request,
        onSuccess: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        // Dispatch depends on the runtime type, so a TagsToProductsRequest sent here throws
        // instead of being answered.
        when (request) {
            is PopularTagsRequest -> recommendationService?.popularTags(scenarioId, request, onSuccess, onError)
            is UserToTagsRequest -> recommendationService?.userToTags(scenarioId, request, onSuccess, onError)
            is ProductToTagsRequest -> recommendationService?.productToTags(scenarioId, request, onSuccess, onError)
            is TagToTagsRequest -> recommendationService?.tagToTags(scenarioId, request, onSuccess, onError)
            else -> throw IllegalArgumentException("Request type is not supported")
        }
    }

    override fun getProducts(
        request: Request,
        onSuccess: ((ProductsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        // Only TagsToProductsRequest yields products, and any tag request passed here throws.
        if (request is TagsToProductsRequest) {
            recommendationService?.tagsToProducts(scenarioId, request, onSuccess, onError)
        } else {
            // Thrown synchronously to the caller rather than delivered through onError.
            throw IllegalArgumentException("Request type is not supported")
        }

    }

}
