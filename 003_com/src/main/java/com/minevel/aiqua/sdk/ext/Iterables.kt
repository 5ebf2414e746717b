/*
 * Suspends until whichever job in a collection completes first, returning that job, or for
 * deferreds its awaited result.
 */
package com.minevel.aiqua.sdk.ext

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.selects.select

public suspend fun <E : Job> Iterable<E>.joinFirst() = select {
    for (job in this@joinFirst) {
        job.onJoin { job }
    }
}

public suspend fun <E : Deferred<R>, R> Iterable<E>.awaitFirst() = joinFirst().await()
