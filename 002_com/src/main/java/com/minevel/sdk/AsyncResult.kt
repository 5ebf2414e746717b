package com.minevel.sdk

/**
 * Async Result of an Minevel SDK API call.
 */
open class AsyncResult<T> {

    /**
     * This is null after the no-argument constructor, and then each callback does nothing unless
     * overridden.
     */
    private var delegate: AsyncResult<T>? = null

    /**
     * Constructor with delegate.
     *
     * @param delegate AsyncResult delegate (forward the callbacks to this delegate)
     */
    constructor(delegate: AsyncResult<T>) : this() {
        this.delegate = delegate
    }

    constructor()

    /**
     * Called when the SDK call started.
     */
    open fun onStarted() {
        delegate?.onStarted()
    }

    /**
     * Called when the SDK call successfully completed with result.
     */
    open fun onSuccess(result: T) {
        // An override that skips the super call stops forwarding that callback to the delegate.
        delegate?.onSuccess(result)
    }

    /**
     * Called when the SDK call encountered error.
     */
    open fun onError(error: MinevelError, errorMessage: String? = null, throwable: Throwable? = null) {
        delegate?.onError(error, errorMessage, throwable)
    }

    /**
     * Called when the SDK call is completed successfully or with an error.
     */
    open fun onCompleted() {
        delegate?.onCompleted()
    }
}
