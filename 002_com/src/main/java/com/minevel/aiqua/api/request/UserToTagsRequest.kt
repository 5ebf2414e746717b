/*
 * Request asking for tags tied to a user ID, with the result count taken from the builder.
 */
package com.minevel.aiqua.api.request

class UserToTagsRequest private constructor (val numOfReturn: Int, val userId:String): Request{
    class Builder(private val userId:String):RequestBuilder(){
        override fun build(): Request {
            return UserToTagsRequest(numOfReturn, userId)
        }
    }
}
