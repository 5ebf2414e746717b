/*
 * Implements the Rmn interface for calls made before the module is initialized, so those calls
 * fail without crashing. Each method logs a warning through ensureInitialized. The ad request
 * methods report MinevelError.ModuleNotInitialized to the callback and then call onCompleted, so a
 * caller waiting for completion is still released. The logging methods drop their events without
 * recording anything.
 */
package com.minevel.internal.rmn

import android.util.Log
import com.minevel.internal.InternalSdkManager
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.Rmn
import com.minevel.sdk.rmn.model.Product
import com.minevel.sdk.rmn.model.ProductAd

internal class UninitializedRmn : Rmn {
    /**
     * Despite its name, this only writes a warning to Logcat; it never throws and checks no state.
     */
    private fun ensureInitialized() {
        Log.w("Minevel", "Rmn called before initialization: ${MinevelError.ModuleNotInitialized}")
    }

    override fun searchProductAds(
        keyword: String,
        placementId: Int,
        maxAmount: Int,
        products: List<Product>,
        asyncResult: AsyncResult
    ) {
        ensureInitialized()
        // The error and the completion are both delivered synchronously on the calling thread,
        // error first.
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getProductAds(
        category: String,
        placementId: Int,
        maxAmount: Int,
        products: List<Product>,
        asyncResult: AsyncResult
    ) {
        ensureInitialized()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun getBannerAds(placementId: Int, maxAmount: Int, asyncResult: AsyncResult) {
        ensureInitialized()
        asyncResult.onError(MinevelError.ModuleNotInitialized)
        asyncResult.onCompleted()
    }

    override fun logProductAdsImpression(
        productAds: List<ProductAd>,
        placementId: Int,
        requestId: String
    ) {
        // From here on, impression, click, wishlist, cart, search and sales events are discarded
        // after the warning; nothing is queued for later replay.
        ensureInitialized()
    }

    override fun logProductsImpression(products: List<Product>) {
        ensureInitialized()
    }

    override fun logProductAdClicked(productAd: ProductAd, placementId: Int, requestId: String) {
        ensureInitialized()
    }

    override fun logProductAdAddedToWishlist(
        productAd: ProductAd,
        placementId: Int,
        requestId: String
    ) {
        ensureInitialized()
    }

    override fun logProductAddedToWishlist(product: Product) {
        ensureInitialized()
    }

    override fun logProductAdAddedToCart(
        productAd: ProductAd,
        placementId: Int,
        requestId: String
    ) {
        ensureInitialized()
    }

    override fun logProductAddedToCart(product: Product) {
        ensureInitialized()
    }

    override fun logProductSearched(keyword: String, productIds: List<String>) {
        ensureInitialized()
    }

    override fun logSearchedProductClicked(keyword: String, productId: String) {
        ensureInitialized()
    }

    override fun logProductSales(
        orderId: String,
        orderCurrency: String,
        orderPrice: Float,
        sales: List<Product>
    ) {
        ensureInitialized()
    }
}
