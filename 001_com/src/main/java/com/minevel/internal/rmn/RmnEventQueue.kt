/*
 * Sends ad impression, click and sale events through an RmnAdsClient, storing any event whose
 * first send fails in an EventStore and resending stored events every 15 seconds. All work,
 * including setup and shutdown, runs on one single-thread executor, so the store and the in-memory
 * row count are only touched from that thread. Construction queues initialize, which prunes
 * expired and overflowed rows, loads the count and starts the retry loop. destroy queues shutdown,
 * after which execute drops new tasks, which also ends the loop.
 */
package com.minevel.internal.rmn

import android.content.Context
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.model.Sale
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

internal class RmnEventQueue(context: Context, restApi: RmnAdsClient?) {

    /**
     * Set on the executor thread by initialize and cleared by shutdown; while it is null, every
     * logEvent call through ?. does nothing.
     */
    private var restApi: RmnAdsClient? = null
    private val executor = Executors.newSingleThreadExecutor()
    private val store = EventStore()

    /**
     * Mirrors the number of stored rows so retryUnsent can skip reading the store when nothing is
     * pending.
     */
    private var count = 0

    init {
        execute {
            initialize(restApi, context)
        }
    }

    /**
     * Each cleanup step has its own try, so a failure in one step does not stop the others. If
     * reading the count fails, count stays 0 and retries skip the store until an insert raises it.
     */
    private fun initialize(restApi: RmnAdsClient?, context: Context) {
        this.restApi = restApi

        // delete expired events
        try {
            val n = store.deleteExpired(context)
            Loggers.d("delete expired: %d", n)
        } catch (t: Throwable) {
            Loggers.d(t, "delete expired failed")
        }

        // delete overflowed events
        try {
            val n = store.deleteOverflowed(context)
            Loggers.d("delete overflowed: %d", n)
        } catch (t: Throwable) {
            Loggers.d(t, "delete overflowed failed")
        }

        // get saved event count
        try {
            count = store.count(context)
        } catch (t: Throwable) {
            Loggers.d(t, "get event count failed")
        }
        Loggers.d("initialize: count=%d", count)

        // retry unsent events
        retryUnsent(context)
    }

    /**
     * Tasks already queued still run after executor.shutdown, but execute refuses any new ones
     * from then on.
     */
    private fun shutdown() {
        Loggers.d("destroy")
        restApi = null
        store.close()
        executor.shutdown()
    }

    private fun flushNow(context: Context) {
        Loggers.d("flush")
        // Rows stay stored until their send succeeds; each success deletes its row and
        // lowers the count.
        sendEvents(context, store.getEvents(context), true)
    }

    private fun clearNow(context: Context) {
        Loggers.d("clear")
        store.clear(context)
        count = 0
    }

    private fun retryNow(context: Context) {
        retryUnsent(context)
    }

    private fun scheduleRetry(context: Context) {
        execute {
            retryNow(context)
        }
    }

    /**
     * Exceptions from a task are logged here instead of propagating out of the executor's worker.
     */
    private fun runSafely(runnable: Runnable) {
        try {
            runnable.run()
        } catch (t: Throwable) {
            Loggers.d(t, "execute failed")
        }
    }

    private fun execute(runnable: Runnable) {
        synchronized(executor) {
            // Once shutdown has been called, late callbacks and retry ticks are dropped here with
            // a log line instead of being submitted.
            if (executor.isShutdown || executor.isTerminated) {
                Loggers.d("execute but already destroyed")
                return
            }
            try {
                executor.execute {
                    runSafely(runnable)
                }
            } catch (t: Throwable) {
                Loggers.d(t, "execute failed")
            }
        }
    }

    /**
     * A zero count skips the store read. Sending uses sendEvents, so a failed retry only logs and
     * leaves the row for the next tick.
     */
    private fun retryUnsent(context: Context) {
        try {
            // get events
            if (count > 0) {
                val events = store.getEvents(context)

                // send events
                sendEvents(context, events, true)
            }
        } catch (t: Throwable) {
            Loggers.d(t, "handle unsent events failed")
        } finally {
            // reschedule
            MinevelUtil.runOnMainThread(15000) {
                scheduleRetry(context)
            }
        }
    }

    private fun insertEvent(context: Context, event: JSONObject) {
        // store event
        val eventId = store.insertEvent(context, event)
        if (eventId >= 0L) {
            count++
        } else {
            Loggers.d("insert event failed")
        }
    }

    /**
     * Subtracts the rows actually removed, so a repeated success for an already deleted id (n = 0)
     * leaves the count unchanged. For example, count 3 with one row removed becomes 2.
     */
    private fun updateSent(context: Context, eventId: Long, updateCount: Boolean) {
        // remove event
        val n = store.removeEvent(context, eventId)
        if (updateCount) {
            count -= n
        }
    }

    /**
     * A first attempt goes straight to the client without touching the store. Only on error is the
     * event inserted, which raises count by one.
     */
    private fun sendEvent(context: Context, event: JSONObject) {
        execute { restApi?.logEvent(context, event, object : AsyncResult<Void> {
            override fun onError(
                error: MinevelError,
                errorMessage: String?,
                throwable: Throwable?
            ) {
                if (throwable == null) {
                    Loggers.d("log event failed: %s, %s", error, errorMessage)
                } else {
                    Loggers.d(throwable, "log event failed: %s, %s", error, errorMessage)
                }
                execute {
                    insertEvent(context, event)
                }
            }
        }) }
    }

    /**
     * Sends every pair without waiting. Each success deletes that row on the executor, while an
     * error only logs and keeps the row for a later retry or flush.
     */
    private fun sendEvents(
        context: Context,
        events: List<Pair<Long, JSONObject>>,
        updateCount: Boolean
    ) {
        Loggers.d("start sending events: %d, %b", events.size, updateCount)

        for ((eventId, event) in events) {
            restApi?.logEvent(context, event, object : AsyncResult<Void> {
                override fun onSuccess(result: Void?) {
                    execute {
                        updateSent(context, eventId, updateCount)
                    }
                }

                override fun onError(
                    error: MinevelError,
                    errorMessage: String?,
                    throwable: Throwable?
                ) {
                    if (throwable == null) {
                        Loggers.d("send event failed: %s, %s", error, errorMessage)
                    } else {
                        Loggers.d(throwable, "send event failed: %s, %s", error, errorMessage)
                    }
                }
            })
        }
    }

    /**
     * If Minevel.getRmn() is not a MinevelRmn, marketplaceId is null, and Android's JSONObject.put
     * with a null value leaves marketplace_id out of the event.
     */
    private fun getBaseEvent(context: Context, eventType: String): JSONObject {
        val rmnApi = Minevel.getRmn() as? MinevelRmn
        val marketplaceId = rmnApi?.marketplaceId
        return JSONObject()
            .put("event_type", eventType)
            .put("marketplace_id", marketplaceId)
            .put("session_id", SdkUtils.getSessionId(context).toString())
            .put("device_type", "android")
    }

    fun destroy() {
        execute {
            shutdown()
        }
    }

    fun clear(context: Context) {
        execute {
            clearNow(context)
        }
    }

    fun flush(context: Context) {
        execute {
            flushNow(context)
        }
    }

    fun logImpression(context: Context, adId: String, misc: String?) {
        val event = getBaseEvent(context, "impression")
            .put("ad_id", adId)
            .put("misc", misc ?: "")
        sendEvent(context, event)
    }

    fun logClick(context: Context, adId: String, misc: String?) {
        val event = getBaseEvent(context, "click")
            .put("ad_id", adId)
            .put("misc", misc ?: "")
        sendEvent(context, event)
    }

    /**
     * An empty sales list still sends an event, carrying an empty sales array.
     */
    fun logSale(context: Context, orderId: String?, sales: List<Sale>) {
        val saleInfoList = JSONArray()
        for (sale in sales) {
            saleInfoList.put(sale.toVendorEventInfo())
        }
        val event = getBaseEvent(context, "sale")
            .put("sales", saleInfoList)
            .apply {
                // order_id is added only when it is neither null nor empty.
                if (!orderId.isNullOrEmpty()) {
                    put("order_id", orderId)
                }
            }
        sendEvent(context, event)
    }
}
