/*
 * Checks the Aiqua recommendation API against a catalogue of three tags and five products served
 * by the backend stub. A scenario recommendation for p1 is fetched; its request path, query,
 * callbacks and items are checked, and impression and click events must then appear in the
 * uploads. Four tag requests are checked for the names returned and the path or query they
 * produced. Two pages of products by tags are checked for paging, seed and hasNextPage.
 */
package com.minevel.recommendation

import android.net.Uri
import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.PopularTagsRequest
import com.minevel.aiqua.api.request.ProductToTagsRequest
import com.minevel.aiqua.api.request.Request
import com.minevel.aiqua.api.request.TagToTagsRequest
import com.minevel.aiqua.api.request.TagsToProductsRequest
import com.minevel.aiqua.api.request.UserToTagsRequest
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Scenario recommendation (impression, click), tags and paged products, against the stand-in's catalogue. */
@RunWith(Sdk.Runner::class)
class RecommendationTest {
    /**
     * The stub starts in the property initializer, so the catalogue is in place before any
     * request. tag and product are local helpers, and each product lists the tag names it carries.
     */
    private val stub = Sdk.start().apply {
        fun tag(name: String) = JSONObject().put("id", "id-$name").put("tagName", name).put("alg", "popular")
        fun product(id: String, vararg tags: String) = JSONObject().put("id", id).put("title", "T $id").put("tags", JSONArray(tags))
        // Several expected lists below follow this order: tags shoes, red, bags and products p1 to
        // p5. Reordering or editing the catalogue changes them.
        recommendations = JSONObject().put("modelId", "m1").put("recId", "r1")
            .put("tags", JSONArray(listOf(tag("shoes"), tag("red"), tag("bags"))))
            .put("products", JSONArray(listOf(product("p1", "shoes", "red"), product("p2", "shoes"),
                product("p3", "red"), product("p4", "bags"), product("p5", "shoes", "bags"))))
    }

    /**
     * The stub records path and query separately, so they are joined again here for Uri to parse
     * the query parameters.
     */
    private fun lastRequest(): Uri = stub.requests("/recommendation/").last().let { Uri.parse("${it.path}?${it.query}") }

    /**
     * Returns the first event with that name across all uploads, or null. An upload without an
     * events array counts as empty.
     */
    private fun event(name: String): JSONObject? = stub.requests("/dback/").flatMap { request ->
        val events = request.json().optJSONArray("events") ?: JSONArray()
        (0 until events.length()).map { events.getJSONObject(it) }
    }.find { it.optString("eventName") == name }

    /**
     * Runs one tag request on scenario sc2 and polls until the success callback fills response.
     * The error callback throws what it receives. On timeout, assertTrue fails before the !! is
     * reached.
     */
    private fun tags(request: Request): List<String> {
        var response: TagsResponse? = null
        Minevel.aiqua.getRecommendation("sc2").getTags(request, { response = it }, { throw it })
        assertTrue(Sdk.await { response != null })
        return response!!.items.map { it.tagName }
    }

    @Test
    fun recommendationsTagsAndProducts() {
        // Ready comes before Aiqua's own config callback sets up its services; the personalization fetch follows them.
        assertTrue(Sdk.await { stub.requests("/personalization").isNotEmpty() })
        var result: JSONObject? = null
        val calls = mutableListOf<String>()
        Minevel.aiqua.getRecommendationWithScenarioId("sc1", "p1", JSONObject().put("num", 2),
            object : AsyncResult<JSONObject?>() {
                override fun onSuccess(reply: JSONObject?) { result = reply; calls += "success" }
                override fun onCompleted() { calls += "completed" }
            })
        // The wait counts both callbacks, not just the result, so the order check below sees both
        // calls.
        assertTrue(Sdk.await { result != null && calls.size == 2 })
        assertEquals(listOf("success", "completed"), calls)
        val uri = lastRequest()
        assertEquals("/recommendation/api/v1.0/app/${Sdk.APP_ID}/scenarios/sc1/recommendation", uri.path)
        // uid must be the current minevelId, and num_items carries the num option as text.
        assertEquals(listOf(Minevel.minevelId, "android", "p1", "2"),
            listOf("uid", "agent", "product_id", "num_items").map { uri.getQueryParameter(it) })
        val items = result!!.getJSONArray("items")
        // p1 itself is absent; the expected items are p2 and p3.
        assertEquals(listOf("p2", "p3"), (0 until items.length()).map { items.getJSONObject(it).getString("id") })
        Minevel.aiqua.logRecommendationClicked("sc1", "m1", "p2", "r1")
        // No impression is logged explicitly, so getRecommendationWithScenarioId must queue it.
        // The flush then pushes it and the click out to the uploads.
        Minevel.flush()
        assertTrue(Sdk.await { event("recommendation_impression") != null && event("recommendation_clicked") != null })
        // The parameters are compared as JSON text, so these three keys must appear in exactly
        // this order with nothing extra.
        assertEquals(JSONObject().put("scenario_id", "sc1").put("model_id", "m1").put("recommendation_id", "r1").toString(),
            event("recommendation_impression")!!.getJSONObject("parameters").toString())
        assertEquals("p2", event("recommendation_clicked")!!.getJSONObject("parameters").getString("product_id"))

        // numOfReturn 2 cuts the three catalogue tags down to the first two.
        assertEquals(listOf("shoes", "red"), tags(PopularTagsRequest.Builder().numOfReturn(2).build()))
        assertEquals("/recommendation/api/v1.0/${Sdk.APP_ID}/scenarios/sc2/tags", lastRequest().path)
        assertEquals(listOf("shoes", "red", "bags"), tags(UserToTagsRequest.Builder("u9").build()))
        assertEquals("u9", lastRequest().getQueryParameter("user_id"))
        assertEquals(listOf("shoes", "bags"), tags(ProductToTagsRequest.Builder("p5").build()))
        assertEquals("/recommendation/api/v1.0/${Sdk.APP_ID}/scenarios/sc2/p/p5/tags", lastRequest().path)
        // Tags related to shoes are expected without shoes itself.
        assertEquals(listOf("red", "bags"), tags(TagToTagsRequest.Builder("shoes").build()))

        // The builder is reused across both requests. build is called each time, so each request
        // carries the page that nextPage has reached.
        val builder = TagsToProductsRequest.Builder(arrayListOf("shoes", "red"))
        builder.numOfReturn(2)
        builder.seed(7)
        val pages = mutableListOf<ProductsResponse>()
        repeat(2) {
            Minevel.aiqua.getRecommendation("sc2").getProducts(builder.build(), { pages.add(it) }, { throw it })
            // Waiting for it + 1 pages ties each page to its own request, so pages keeps request
            // order.
            assertTrue(Sdk.await { pages.size == it + 1 })
            builder.nextPage()
        }
        // Tags go out comma-joined. After one nextPage the last request carries page_num 1, so
        // pages count from 0.
        assertEquals(listOf("shoes,red", "1", "7"), listOf("tags", "page_num", "seed").map { lastRequest().getQueryParameter(it) })
        // Products tagged shoes or red are p1, p2, p3 and p5. At two per page that gives p1, p2
        // and then p3, p5, and only the first page reports a next one.
        assertEquals(listOf(listOf("p1", "p2"), listOf("p3", "p5")), pages.map { page -> page.items.map { it.id } })
        assertEquals(listOf(true, false), pages.map { it.hasNextPage })
    }
}
