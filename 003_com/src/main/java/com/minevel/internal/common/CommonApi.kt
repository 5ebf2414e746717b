package com.minevel.internal.common

/**
 * Implemented by components that react to Minevel ID renewal and to a flush.
 */
internal interface CommonApi {

    fun onRenewMinevelId()

    fun onFlush()
}
