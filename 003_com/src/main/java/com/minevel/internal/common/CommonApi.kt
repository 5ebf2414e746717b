package com.minevel.internal.common

/**
 * Implemented by components that react to Minevel ID renewal and to a flush.
 */
internal abstract class CommonApi {

    abstract fun onRenewMinevelId()

    abstract fun onFlush()
}
