/*
 * Contract for the backend calls behind recommendation scenarios. One lookup takes a scenario id,
 * a product id and raw JSON query parameters and reports through an AsyncResult. Five typed calls
 * each take a scenario id, a specific request object, and optional success and error callbacks.
 */
package com.minevel.aiqua.recommendation

import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.PopularTagsRequest
import com.minevel.aiqua.api.request.ProductToTagsRequest
import com.minevel.aiqua.api.request.TagToTagsRequest
import com.minevel.aiqua.api.request.TagsToProductsRequest
import com.minevel.aiqua.api.request.UserToTagsRequest
import com.minevel.sdk.AsyncResult

import org.json.JSONObject

internal interface RecommendationService {

    /**
     * Every argument except the result holder is nullable, so implementations must accept a
     * missing scenario, product or query.
     */
    fun getRecommendationWithScenarioId(scenarioId: String?,
                                        productId: String?,
                                        queryParameters: JSONObject?,
                                        asyncResult: AsyncResult<JSONObject>)

    /**
     * The four tag calls share one callback shape that delivers a TagsResponse, and they differ
     * only in the request type.
     */
    fun popularTags(scenarioId: String, request: PopularTagsRequest,
                    onSuccess: ((TagsResponse) -> Unit)?, onError: ((Throwable) -> Unit)?)

    fun userToTags(scenarioId: String, request: UserToTagsRequest,
                   onSuccess: ((TagsResponse) -> Unit)?, onError: ((Throwable) -> Unit)?)

    fun productToTags(scenarioId: String, request: ProductToTagsRequest,
                      onSuccess: ((TagsResponse) -> Unit)?, onError: ((Throwable) -> Unit)?)

    fun tagToTags(scenarioId: String, request: TagToTagsRequest,
                  onSuccess: ((TagsResponse) -> Unit)?, onError: ((Throwable) -> Unit)?)

    /**
     * The only typed call that returns products, and its request carries page and seed alongside
     * the tags.
     */
    fun tagsToProducts(scenarioId: String, request: TagsToProductsRequest,
                       onSuccess: ((ProductsResponse) -> Unit)?, onError: ((Throwable) -> Unit)?)

}
