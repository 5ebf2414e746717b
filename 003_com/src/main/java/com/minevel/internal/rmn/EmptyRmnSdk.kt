/*
 * Implements Rmn with methods that do no real work. Every override first calls handleApiCall,
 * which passes control to MinevelSdk.handleSdkNotInitialized. The three ad-fetching methods then
 * report MinevelError.ModuleNotInitialized through their callback and finish with onCompleted. The
 * logging methods make only that shared call and ignore their arguments, so nothing is recorded or
 * sent.
 */
package com.minevel.internal.rmn

import com.minevel.internal.MinevelSdk
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.Rmn
import com.minevel.sdk.rmn.model.PostBannerAdsResponse
import com.minevel.sdk.rmn.model.PostProductAdsResponse
import com.minevel.sdk.rmn.model.Product
import com.minevel.sdk.rmn.model.ProductAd
import com.minevel.sdk.rmn.model.Sale

internal class EmptyRmnSdk : Rmn {

    /**
     * The callback runs on the calling thread before this method returns. onError always comes
     * before onCompleted, and no success result is ever delivered, so callers must handle a
     * completion that carries only an error.
     */
    override fun searchProductAds(keyword: String, placementId: Int, maxAmount: Int, products: List<Product>, asyncResult: AsyncResult<PostProductAdsResponse>) {
        handleApiCall()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getProductAds(category: String, placementId: Int, maxAmount: Int, products: List<Product>, asyncResult: AsyncResult<PostProductAdsResponse>) {
        handleApiCall()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getBannerAds(placementId: Int, maxAmount: Int, asyncResult: AsyncResult<PostBannerAdsResponse>) {
        handleApiCall()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    /**
     * These logging overrides return nothing and have no callback, so the only observable effect
     * is the shared not-initialized handling.
     */
    override fun logProductAdsImpression(productAds: List<ProductAd>, placementId: Int, requestId: String) {
        handleApiCall()
    }

    override fun logProductsImpression(products: List<Product>) {
        handleApiCall()
    }

    override fun logProductAdClicked(productAd: ProductAd, placementId: Int, requestId: String) {
        handleApiCall()
    }

    override fun logProductAdAddedToWishlist(productAd: ProductAd, placementId: Int, requestId: String) {
        handleApiCall()
    }

    override fun logProductAddedToWishlist(product: Product) {
        handleApiCall()
    }

    override fun logProductAdAddedToCart(productAd: ProductAd, placementId: Int, requestId: String) {
        handleApiCall()
    }

    override fun logProductAddedToCart(product: Product) {
        handleApiCall()
    }

    override fun logProductSearched(keyword: String, productIds: List<String>) {
        handleApiCall()
    }

    override fun logSearchedProductClicked(keyword: String, productId: String) {
        handleApiCall()
    }

    override fun logProductSales(orderId: String, orderCurrency: String, orderPrice: Float, sales: List<Sale>) {
        handleApiCall()
    }

    /**
     * Every override goes through this one method, so changing how calls are handled before setup
     * means editing only here.
     */
    private fun handleApiCall() {
        MinevelSdk.handleSdkNotInitialized()
    }
}
