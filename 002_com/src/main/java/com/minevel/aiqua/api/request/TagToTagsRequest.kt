/*
 * Request asking for tags related to a given tag name, with the result count taken from the
 * builder.
 */
package com.minevel.aiqua.api.request

class TagToTagsRequest private constructor (val numOfReturn: Int, val tagName:String):Request{
    class Builder(private val tagName:String):RequestBuilder(){
        override fun build(): Request {
            return TagToTagsRequest(numOfReturn, tagName)
        }
    }
}
