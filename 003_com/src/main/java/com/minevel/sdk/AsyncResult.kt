/*
 * Base callback with four hooks. Each hook forwards to the delegate given to the secondary
 * constructor, or does nothing when no delegate was given.
 */
package com.minevel.sdk

open class AsyncResult<T> constructor() {
    /**
     * Null when built with the no-argument constructor. Subclasses that override a hook keep
     * forwarding only if they call super.
     */
    private var delegate: AsyncResult<T>? = null
    constructor(delegate: AsyncResult<T>) : this() {
        this.delegate = delegate
    }

    open fun onStarted() {
        delegate?.onStarted()
    }

    open fun onSuccess(result: T?) {
        delegate?.onSuccess(result)
    }

    open fun onError(error: MinevelError, errorMessage: String? = null, throwable: Throwable? = null) {
        delegate?.onError(error, errorMessage, throwable)
    }

    open fun onCompleted() {
        delegate?.onCompleted()
    }
}
