/*
 * Callback with a single no-argument method that signals that work has finished.
 */
package com.minevel.common

interface SimpleCompletionHandler {
    fun onComplete()
}
