package com.minevel.aiqua.sdk

/**
 * A Builder is an interface that builds and returns an object of type T.
 *
 * @param <T> type of the object to be built
 */
interface Builder<T> {
    fun build(): T
}
