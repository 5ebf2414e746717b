/*
 * Request asking for tags tied to one product ID, with the count coming from the shared builder.
 */
package com.minevel.aiqua.api.request

class ProductToTagsRequest private constructor(val numOfReturn: Int, val productId:String): Request {
    class Builder(private val productId:String): RequestBuilder(){
        override fun build(): Request {
            return ProductToTagsRequest(numOfReturn, productId)
        }
    }
}
