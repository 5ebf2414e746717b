package com.minevel.qg

import com.minevel.events.events
import com.minevel.push.app
import com.minevel.testing.Sdk
import com.syleza.sdk.Completion
import com.syleza.sdk.QG
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Recommendations through QG's Completion / CompletionHandler forms, and the click with a numeric model id. */
@RunWith(Sdk.Runner::class)
class QgRecommendationTest {
    @Test
    fun recommendationsReachTheirCompletionsAndClickIsLogged() {
        val stub = Sdk.start()
        fun product(id: String, vararg tags: String) = JSONObject().put("id", id).put("tags", JSONArray(tags))
        stub.recommendations = JSONObject().put("modelId", "42").put("recId", "r1")
            .put("products", JSONArray(listOf(product("p1", "shoes"), product("p2", "shoes"), product("p3", "bags"))))
        assertTrue(Sdk.await { stub.requests("/personalization").isNotEmpty() }) // Aiqua's services are set up
        val qg = QG.getInstance(app())
        fun ids(items: JSONArray?) = items?.let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

        var array: JSONArray? = null
        qg.getRecommendationWithScenarioId("sc1", null, object : Completion { override fun onComplete(result: JSONArray) { array = result } })
        var all: JSONObject? = null
        qg.getRecommendationWithScenarioId("sc1", null) { all = it }
        var similar: JSONObject? = null
        qg.getRecommendationWithScenarioId("sc1", "p1", null) { similar = it }
        assertTrue(Sdk.await { array != null && all != null && similar != null })
        assertEquals(listOf("p1", "p2", "p3"), ids(array))
        assertEquals(listOf("p1", "p2", "p3"), ids(all!!.optJSONArray("items")))
        assertEquals(listOf("p2"), ids(similar!!.optJSONArray("items")))

        qg.logRecommendationClicked("sc1", 42L, "p2", "r1")
        qg.flush()
        assertTrue(Sdk.await { stub.events("recommendation_clicked").isNotEmpty() })
        assertEquals(listOf("sc1", "42", "p2"), stub.events("recommendation_clicked").single().getJSONObject("parameters")
            .let { p -> listOf("scenario_id", "model_id", "product_id").map { p.get(it).toString() } })
    }
}
