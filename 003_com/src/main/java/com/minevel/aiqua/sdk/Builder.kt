/*
 * Generic contract for objects that produce a value of type T through build().
 */
package com.minevel.aiqua.sdk

interface Builder<T> {
    fun build(): T
}
