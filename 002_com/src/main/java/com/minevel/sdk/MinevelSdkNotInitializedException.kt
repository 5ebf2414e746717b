package com.minevel.sdk

/**
 * Exception thrown when the Minevel SDK is not initialized.
 */
class MinevelSdkNotInitializedException : IllegalStateException(MESSAGE) {
    companion object {
        /**
         * This is the message of every instance, because it is passed to IllegalStateException.
         */
        const val MESSAGE = "Minevel SDK is not initialize"
    }
}
