/*
 * Declares asynchronous calls that fetch tag and product recommendations for an app id. Each tag
 * or product lookup takes a typed request object and two callbacks, one for success and one for
 * error. The scenario lookup instead takes a scenario id, a JSON message and a single AsyncResult
 * that carries both outcomes.
 */
package com.minevel.aiqua.recommendation;

import com.minevel.aiqua.api.request.PopularTagsRequest;
import com.minevel.aiqua.api.request.ProductToTagsRequest;
import com.minevel.aiqua.api.request.TagToTagsRequest;
import com.minevel.aiqua.api.request.TagsToProductsRequest;
import com.minevel.aiqua.api.request.UserToTagsRequest;
import com.minevel.sdk.AsyncResult;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public interface RecommendationApi {
    void getPopularTags(String appId, PopularTagsRequest popularTagsRequest, Function1 onSuccess, Function1 onError);

    void getProductToTags(String appId, ProductToTagsRequest productToTagsRequest, Function1 onSuccess, Function1 onError);

    void getRecommendationWithScenarioId(String appId, String scenarioId, JSONObject message, AsyncResult result);

    void getTagToTags(String appId, TagToTagsRequest tagToTagsRequest, Function1 onSuccess, Function1 onError);

    void getTagsToProducts(String appId, TagsToProductsRequest tagsToProductsRequest, Function1 onSuccess, Function1 onError);

    void getUserToTags(String appId, UserToTagsRequest userToTagsRequest, Function1 onSuccess, Function1 onError);
}
