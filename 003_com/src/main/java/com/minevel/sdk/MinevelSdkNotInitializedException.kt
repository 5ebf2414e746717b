/*
 * An IllegalStateException carrying one fixed message.
 */
package com.minevel.sdk

class MinevelSdkNotInitializedException : IllegalStateException(MESSAGE) {
    companion object {
        const val MESSAGE = "Minevel SDK is not initialize"
    }
}
