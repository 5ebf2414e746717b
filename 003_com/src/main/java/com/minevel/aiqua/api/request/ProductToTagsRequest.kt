/*
 * Request pairing a result count with a product id, constructible only through its nested builder.
 */
package com.minevel.aiqua.api.request

class ProductToTagsRequest private constructor(
    val numOfReturn: Int,
    val productId: String
) : Request {
    class Builder(private val productId: String) : RequestBuilder() {
        override fun build(): Request {
            return ProductToTagsRequest(numOfReturn, productId)
        }
    }
}
