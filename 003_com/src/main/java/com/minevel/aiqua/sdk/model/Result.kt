/*
 * Outcome wrapper: `Success` carries data and an optional latency, and `Error` carries the
 * exception.
 */
package com.minevel.aiqua.sdk.model

sealed class Result<out R> {
    data class Success<out T>(val data: T, val latency: Long? = null) : Result<T>()

    data class Error(val exception: Exception) : Result<Nothing>()
}
