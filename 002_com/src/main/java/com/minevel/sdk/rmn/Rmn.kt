/*
 * Declares the RMN service calls: three requests that deliver product or banner ad responses
 * through AsyncResult, and fire-and-forget logging calls for impressions, clicks, wishlist and
 * cart additions, sales and searches. Apart from the Int and Float values, every parameter is
 * nullable, including lists, their elements and the asyncResult, so implementations must accept
 * nulls. Ad-level log calls carry placementId and requestId with the ProductAd, while
 * product-level calls do not.
 */
package com.minevel.sdk.rmn

import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.model.PostBannerAdsResponse
import com.minevel.sdk.rmn.model.PostProductAdsResponse
import com.minevel.sdk.rmn.model.Product
import com.minevel.sdk.rmn.model.ProductAd
import com.minevel.sdk.rmn.model.Sale

/**
 * A data container for holding all methods by RMN service.
 */
@SuppressWarnings("unused")
interface Rmn {

    /**
     * Differs from getProductAds only in taking a search keyword where that one takes a category.
     * maxAmount and the optional products list go with the placementId.
     */
    @SuppressWarnings("unused")
    fun searchProductAds(
        keyword: String?,
        placementId: Int,
        maxAmount: Int,
        products: List<Product?>?,
        asyncResult: AsyncResult<PostProductAdsResponse?>?
    )

    @SuppressWarnings("unused")
    fun getProductAds(
        category: String?,
        placementId: Int,
        maxAmount: Int,
        products: List<Product?>?,
        asyncResult: AsyncResult<PostProductAdsResponse?>?
    )

    /**
     * Banner requests take no keyword, category or products, only placement and maxAmount.
     */
    @SuppressWarnings("unused")
    fun getBannerAds(
        placementId: Int,
        maxAmount: Int,
        asyncResult: AsyncResult<PostBannerAdsResponse?>?
    )

    @SuppressWarnings("unused")
    fun logProductAdsImpression(
        productAds: List<ProductAd?>?,
        placementId: Int,
        requestId: String?
    )

    @SuppressWarnings("unused")
    fun logProductAdClicked(
        productAd: ProductAd?,
        placementId: Int,
        requestId: String?
    )

    @SuppressWarnings("unused")
    fun logProductAdAddedToWishlist(
        productAd: ProductAd?,
        placementId: Int,
        requestId: String?
    )

    @SuppressWarnings("unused")
    fun logProductAdAddedToCart(
        productAd: ProductAd?,
        placementId: Int,
        requestId: String?
    )

    /**
     * Reports one order with its currency and total price as a Float, plus a list of per-item Sale
     * entries.
     */
    @SuppressWarnings("unused")
    fun logProductSales(
        orderId: String?,
        orderCurrency: String?,
        orderPrice: Float,
        sales: List<Sale?>?
    )

    @SuppressWarnings("unused")
    fun logProductsImpression(
        products: List<Product?>?
    )

    @SuppressWarnings("unused")
    fun logProductAddedToWishlist(product: Product?)

    @SuppressWarnings("unused")
    fun logProductAddedToCart(product: Product?)

    /**
     * Pairs the keyword with the product ids it returned. logSearchedProductClicked then pairs it
     * with the single product chosen.
     */
    @SuppressWarnings("unused")
    fun logProductSearched(keyword: String?, productIds: List<String?>?)

    @SuppressWarnings("unused")
    fun logSearchedProductClicked(keyword: String?, productId: String?)
}
