/*
 * Exercises the retail-media calls end to end. Product ads by search and by category, and banner
 * ads, are fetched, and both the request bodies and the parsed responses are checked. Impression,
 * click, wishlist, cart, sale and product-impression calls are then followed both to the ad
 * service's events endpoint and to the analytics uploads. Result holds each success value so the
 * test can wait for all three fetches at once.
 */
package com.minevel.rmn

import com.minevel.sdk.AsyncResult
import com.minevel.sdk.Minevel
import com.minevel.sdk.rmn.model.PostBannerAdsResponse
import com.minevel.sdk.rmn.model.PostProductAdsResponse
import com.minevel.sdk.rmn.model.Product
import com.minevel.sdk.rmn.model.Sale
import com.minevel.stubs.BackendStub
import com.minevel.testing.Sdk
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(Sdk.Runner::class)
class RmnTest {
    private val adService = BackendStub()
    private val backend = Sdk.start(extraConfig = JSONObject().put("retailMediaNetwork", adService.rmnConfig(7)))

    /**
     * Only onSuccess is overridden, so an error leaves value null and shows up as a timeout in the
     * wait below.
     */
    private class Result<T> : AsyncResult<T>() {
        var value: T? = null
        override fun onSuccess(result: T?) { value = result }
    }

    /**
     * Builds the n-th product ad, with ids p<n> and ad<n> and position n.
     */
    private fun productAd(n: Int) = JSONObject().put("product_id", "p$n").put("advertiser_id", "adv")
        .put("campaign_id", 3).put("ad_id", "ad$n").put("position", n).put("misc", "m$n")

    /** Analytics events the SDK uploaded to the data endpoint: name -> parameters of the first one. */
    private fun loggedEvents(): Map<String, JSONObject> = backend.requests("/dback").flatMap { r ->
        r.json().getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it) } }
    }.reversed().associate { it.getString("eventName") to it.getJSONObject("parameters") }

    @Test
    fun adsAreFetchedParsedAndTheirEventsSent() {
        // Keys are placement ids. Placement 11 holds ad1 to ad3, and placement 12 holds one banner
        // with a url redirect.
        adService.ads = JSONObject().put("11", JSONArray().put(productAd(1)).put(productAd(2)).put(productAd(3)))
            .put("12", JSONArray().put(JSONObject().put("creative_id", 5).put("ad_id", "b1").put("img_url", "http://i/1.png")
                .put("redirect", JSONObject().put("type", "url").put("url", "http://shop/1"))))
        val search = Result<PostProductAdsResponse>()
        val category = Result<PostProductAdsResponse>()
        val banners = Result<PostBannerAdsResponse>()
        // With 2 as the limit, the search is expected to return ad1 and ad2 of the three. The
        // product's categories A and B must go out joined as A > B.
        Minevel.rmn.searchProductAds("shoes", 11, 2, listOf(Product(productId = "x", productCategories = listOf("A", "B"))), search)
        // With 0 as the third argument, the category call is still expected to return all three
        // ads of placement 11.
        Minevel.rmn.getProductAds("A > B", 11, 0, listOf(), category)
        Minevel.rmn.getBannerAds(12, 1, banners)
        assertTrue(Sdk.await { search.value != null && category.value != null && banners.value != null })

        // Indexes 0, 1 and 2 assume the ad service saw the requests in call order: search,
        // category, banner.
        val bodies = adService.requests("/rmn/v0/proxy/ads").map { it.json() }
        assertEquals(7, bodies[0].getInt("marketplace_id"))
        assertEquals("shoes", bodies[0].getString("search"))
        assertEquals(2, bodies[0].getInt("max_ads"))
        assertEquals("A > B", bodies[0].getJSONArray("products").getJSONObject(0).getString("category"))
        assertEquals(Minevel.minevelId, bodies[0].getJSONObject("customer").getString("customer_id"))
        assertEquals("A > B", bodies[1].getString("category"))
        assertEquals(12, bodies[2].getJSONArray("placements").getJSONObject(0).getInt("placement_id"))

        val ads = search.value!!.placements.single().ads
        assertEquals(listOf("ad1", "ad2"), ads.map { it.adId })
        assertEquals(3, category.value!!.placements.single().ads.size)
        val banner = banners.value!!.placements.single().ads.single()
        assertEquals("http://shop/1", banner.redirect!!.url)
        // the request id the ad service sent in its X-Request-Id header, one per request in order
        assertEquals(listOf("request-1", "request-2", "request-3"), listOf(search.value!!.requestId, category.value!!.requestId, banners.value!!.requestId))

        // one impression per ad: 2 + 3 + 1
        assertTrue(Sdk.await { adService.requests("/rmn/v0/proxy/events").size == 6 })

        // The click reuses the search's request id, which must then appear in the
        // sponsored_ad_clicked event.
        Minevel.rmn.logProductAdClicked(ads[0], 11, search.value!!.requestId!!)
        Minevel.rmn.logProductAdAddedToWishlist(ads[1], 11, "")
        Minevel.rmn.logProductAdAddedToCart(ads[1], 11, "")
        Minevel.rmn.logProductSales("o1", "USD", 9f, listOf(Sale.fromProduct(Product(productId = "p1"), 1, 9f)))
        Minevel.rmn.logProductsImpression(listOf(Product(productId = "p9")))
        // Four more events raise the count from 6 to 10. Index 6 is the click on ad1 and index 9
        // the sale.
        assertTrue(Sdk.await { adService.requests("/rmn/v0/proxy/events").size == 10 })
        val events = adService.requests("/rmn/v0/proxy/events").map { it.json() }
        // distinct keeps first-seen order, so impressions come first, then clicks, then the sale.
        assertEquals(listOf("impression", "click", "sale"), events.map { it.getString("event_type") }.distinct())
        assertEquals("ad1", events[6].getString("ad_id"))
        assertEquals("o1", events[9].getString("order_id"))

        val names = listOf("sponsored_ads_showed", "sponsored_ad_clicked", "sponsored_ad_added_to_wishlist", "sponsored_ad_added_to_cart", "checkout_completed", "product_viewed")
        assertTrue(Sdk.await { loggedEvents().keys.containsAll(names) })
        // The first sponsored_ads_showed event belongs to the search, the first request, so it
        // carries ad1, ad2 and request-1.
        val showed = loggedEvents().getValue("sponsored_ads_showed")
        assertEquals(listOf("ad1", "ad2"), showed.getJSONArray("ad_ids").let { a -> List(a.length()) { a.getString(it) } })
        assertEquals("request-1", showed.getString("request_id"))
        assertEquals("request-1", loggedEvents().getValue("sponsored_ad_clicked").getString("request_id"))
        assertEquals("o1", loggedEvents().getValue("checkout_completed").getString("order_id"))
        // Only the presence of user_agent is checked here, not its content.
        assertTrue(loggedEvents().getValue("product_viewed").has("user_agent"))
    }
}
