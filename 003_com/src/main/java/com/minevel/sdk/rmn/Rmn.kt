/*
 * Declares the calls for fetching product and banner ads and for reporting shopper events on those
 * ads and on ordinary products. Both kinds of ad fetch hand their result to an AsyncResult
 * callback instead of returning it, and the logging calls return nothing. Ad events carry the
 * placementId and requestId that the response types hold.
 */
package com.minevel.sdk.rmn

import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.model.PostBannerAdsResponse
import com.minevel.sdk.rmn.model.PostProductAdsResponse
import com.minevel.sdk.rmn.model.Product
import com.minevel.sdk.rmn.model.ProductAd
import com.minevel.sdk.rmn.model.Sale

interface Rmn {
    // == Product Ads ==
    fun searchProductAds(
        keyword: String,
        placementId: Int,
        maxAmount: Int,
        products: List<Product>,
        asyncResult: AsyncResult<PostProductAdsResponse>
    )

    /**
     * Takes a category where searchProductAds takes a keyword. Otherwise it has the same
     * placement, amount and product inputs and the same response type.
     */
    fun getProductAds(
        category: String,
        placementId: Int,
        maxAmount: Int,
        products: List<Product>,
        asyncResult: AsyncResult<PostProductAdsResponse>
    )

    // == Banner Ads ==
    fun getBannerAds(
        placementId: Int,
        maxAmount: Int,
        asyncResult: AsyncResult<PostBannerAdsResponse>
    )

    // == Product Ads Logging ==
    fun logProductAdsImpression(productAds: List<ProductAd>, placementId: Int, requestId: String)
    fun logProductAdClicked(productAd: ProductAd, placementId: Int, requestId: String)
    fun logProductAdAddedToWishlist(productAd: ProductAd, placementId: Int, requestId: String)
    fun logProductAdAddedToCart(productAd: ProductAd, placementId: Int, requestId: String)
    /**
     * Unlike the other ad events, this one takes no placementId or requestId. The order is
     * described by its id, currency and total price, with one Sale per sold item.
     */
    fun logProductSales(orderId: String, orderCurrency: String, orderPrice: Float, sales: List<Sale>)

    // == Products Logging ==
    fun logProductsImpression(products: List<Product>)
    fun logProductAddedToWishlist(product: Product)
    fun logProductAddedToCart(product: Product)
    /**
     * Pairs with logSearchedProductClicked, which reports a single productId for a keyword instead
     * of the whole list.
     */
    fun logProductSearched(keyword: String, productIds: List<String>)
    fun logSearchedProductClicked(keyword: String, productId: String)
}
