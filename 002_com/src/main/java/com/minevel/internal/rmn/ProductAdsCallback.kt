/*
 * Wraps the caller's category product-ads callback with tracking. onStarted stamps the request
 * start time. onSuccess reports every ad that has an ad ID and product ID as an impression, then
 * logs one sponsored_ads_showed event per placement carrying the request info and the filtered
 * ads.
 */
package com.minevel.internal.rmn

import android.content.Context
import com.minevel.sdk.Minevel
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.model.PostProductAdsResponse

internal class ProductAdsCallback(
    asyncResult: AsyncResult<PostProductAdsResponse>,
    private val client: RmnSdk,
    private val placementId: Int,
    private val context: Context,
) : AsyncResult<PostProductAdsResponse>(asyncResult) {
    /**
     * Set in onStarted and passed to addAdsInfo as req_ts; stays 0 if onStarted did not run first.
     */
    private var startTime: Long = 0

    override fun onStarted() {
        super.onStarted()
        startTime = System.currentTimeMillis()
    }

    override fun onSuccess(result: PostProductAdsResponse?) {
        super.onSuccess(result)
        // A null response or placement list ends here, after super.onSuccess has already run.
        if (result == null) return
        val placements = result.placements
        if (placements == null) return
        for (placement in placements) {
            val ads = placement.ads
                .filter { it.adId != null && it.productId != null }
            for (ad in ads) {
                if (ad.adId != null) {
                    client.reporter().logProductAdImpression(context, ad.adId!!, ad.misc)
                }
            }
            // A missing request ID is written as an empty string instead of being left out.
            Minevel.logEvent("sponsored_ads_showed", with(client) {
                buildRequestInfo(result.requestId ?: "", placementId)
                    .addAdsInfo(ads, startTime)
            })
        }
    }
}
