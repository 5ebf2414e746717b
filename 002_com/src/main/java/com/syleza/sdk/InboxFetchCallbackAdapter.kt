/*
 * Turns Minevel's valueless inbox fetch result into a success flag and text for
 * AiqInbox.FetchCallback; success sends true with empty text.
 */
package com.syleza.sdk

import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult

class InboxFetchCallbackAdapter(private val fetchCallback: AiqInbox.FetchCallback) : AsyncResult<Void?>() {
    override fun onSuccess(result: Void?) {
        fetchCallback.onInboxFetched(true, "")
    }

    override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) {
        when {
            // A null message sends only the error name, with no trailing colon.
            errorMessage == null -> fetchCallback.onInboxFetched(false, error.name)
            else -> fetchCallback.onInboxFetched(false, "${error.name}: $errorMessage")
        }
    }
}
