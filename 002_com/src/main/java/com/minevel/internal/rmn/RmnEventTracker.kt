/*
 * Sends impression, click and sale events as JSON through an `RmnAdsClient` and stores any event
 * whose send fails in an `EventDatabase` so it can be retried later. All database work and every
 * change to `eventCount` run as tasks on one single-thread executor, so they happen one at a time
 * and in the order submitted. Startup removes expired and overflowed rows, counts what is left and
 * begins a resend loop that runs every 15 seconds. `destroy` closes the storage and shuts down the
 * executor, which also ends that loop.
 */
package com.minevel.internal.rmn

import android.content.Context
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.rmn.model.Sale
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RmnEventTracker(context: Context, rmnRestApi: RmnAdsClient?) {

    /**
     * Marked volatile because the track methods read it on the caller's thread while `destroy`
     * clears it on the executor thread.
     */
    @Volatile private var restApi: RmnAdsClient? = rmnRestApi
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val storage: EventDatabase = EventDatabase()
    /**
     * Read and written only inside executor tasks, so it needs no lock.
     */
    private var eventCount: Int = 0

    init {
        execute(Runnable { initialize(rmnRestApi, context) })
    }

    private fun initialize(rmnRestApi: RmnAdsClient?, context: Context) {
        this.restApi = rmnRestApi
        try {
            // Each cleanup step has its own try, so a failure in one does not skip the steps after
            // it.
            val deletedCount = storage.deleteExpiredEvents(context)
            Loggers.d("delete expired: %d", deletedCount)
        } catch (e: Throwable) {
            Loggers.d(e, "delete expired failed")
        }
        try {
            val deletedCount = storage.trimOldEvents(context)
            Loggers.d("delete overflowed: %d", deletedCount)
        } catch (e: Throwable) {
            Loggers.d(e, "delete overflowed failed")
        }
        try {
            // If counting fails, the count stays 0 and resend passes skip loading until a later
            // failed send raises it.
            eventCount = storage.countEvents(context)
        } catch (e: Throwable) {
            Loggers.d(e, "get event count failed")
        }
        Loggers.d("initialize: count=%d", eventCount)
        resendUnsent(context)
    }

    // Retries stored events, then schedules the next retry on the main thread.
    private fun resendUnsent(context: Context) {
        try {
            // With a count of 0 nothing is loaded, but the finally block still schedules the next
            // pass.
            if (eventCount > 0) {
                sendEvents(context, storage.loadEvents(context), true)
            }
        } catch (e: Throwable) {
            Loggers.d(e, "handle unsent events failed")
        } finally {
            // After `destroy`, the scheduled `scheduleResend` reaches `execute` on a shut-down
            // executor and is dropped, so the loop stops.
            MinevelUtil.runOnMainThread(15_000L) { scheduleResend(context) }
        }
    }

    private fun sendEvent(context: Context, event: JSONObject) {
        // Once `restApi` is null this sends nothing and stores nothing, so the event is lost. Only
        // a failure writes to storage; a success leaves no row.
        restApi?.logEvent(context, event, object : AsyncResult<Void> {
            override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) {
                if (throwable == null) {
                    Loggers.d("log event failed: %s, %s", error, errorMessage)
                } else {
                    Loggers.d(throwable, "log event failed: %s, %s", error, errorMessage)
                }
                // Keep the failed event so it can be resent later.
                execute {
                    // The callback's thread is unknown, so the insert and the count update are
                    // queued onto the executor.
                    if (storage.insertEvent(context, event) >= 0L) {
                        ++eventCount
                    } else {
                        Loggers.d("insert event failed")
                    }
                }
            }
        })
    }

    /**
     * Rows stay in storage while their sends are in flight. Each success deletes its row by id,
     * and each failure leaves the row for a later pass.
     */
    private fun sendEvents(context: Context, events: List<Pair<Long, JSONObject>>, updateCount: Boolean) {
        Loggers.d("start sending events: %d, %b", events.size, updateCount)
        for (pair in events) {
            val id = pair.first
            val event = pair.second
            restApi?.logEvent(context, event, object : AsyncResult<Void> {
                override fun onSuccess(result: Void?) {
                    execute {
                        val deleted = storage.deleteEvent(context, id)
                        // A row already deleted by another pass returns 0, so the count stays right.
                        if (updateCount) {
                            // For example, a count of 3 with two successful sends drops to 1.
                            eventCount -= deleted
                        }
                    }
                }

                override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) {
                    if (throwable == null) {
                        Loggers.d("send event failed: %s, %s", error, errorMessage)
                    } else {
                        Loggers.d(throwable, "send event failed: %s, %s", error, errorMessage)
                    }
                }
            })
        }
    }

    fun trackImpression(context: Context, adId: String, misc: String?) {
        val event = getBaseEvent(context, "impression")
            .put("ad_id", adId)
            .put("misc", misc ?: "")
        sendEvent(context, event)
    }

    fun trackClick(context: Context, adId: String, misc: String?) {
        val event = getBaseEvent(context, "click")
            .put("ad_id", adId)
            .put("misc", misc ?: "")
        sendEvent(context, event)
    }

    fun trackSale(context: Context, orderId: String?, sales: List<Sale>) {
        val event = getBaseEvent(context, "sale")
        val jsonArray = JSONArray()
        for (sale in sales) {
            jsonArray.put(sale.toVendorEventInfo())
        }
        event.put("sales", jsonArray)
        // An order id that is null or empty is left out of the event. An empty `sales` list still
        // adds an empty array.
        if (!orderId.isNullOrEmpty()) {
            event.put("order_id", orderId)
        }
        sendEvent(context, event)
    }

    private fun getBaseEvent(context: Context, type: String): JSONObject {
        return JSONObject()
            .put("event_type", type)
            .put("marketplace_id", (Minevel.getRmn() as? RmnClient)?.marketplaceId)
            .put("session_id", AiquaSdk.getMinevelId(context).toString())
            .put("device_type", "android")
    }

    fun destroy() {
        // Queued behind tasks already submitted, so those still run before the storage is closed.
        execute(Runnable {
            Loggers.d("destroy")
            this.restApi = null
            storage.close()
            executor.shutdown()
        })
    }

    fun flush(context: Context) {
        execute(Runnable {
            Loggers.d("flush")
            // Rows stay stored until their send succeeds; each success deletes its row and
            // lowers the count.
            sendEvents(context, storage.loadEvents(context), true)
        })
    }

    fun clear(context: Context) {
        execute(Runnable {
            Loggers.d("clear")
            storage.deleteAllEvents(context)
            // Sends already in flight may still succeed afterwards, but their deletes find no row
            // and subtract 0.
            eventCount = 0
        })
    }

    private fun scheduleResend(context: Context) {
        execute(Runnable { resendUnsent(context) })
    }

    private fun execute(task: Runnable) {
        // Submission is guarded by the state check. A submission rejected anyway, for example
        // during shutdown, is caught and logged.
        synchronized(executor) {
            if (!executor.isShutdown && !executor.isTerminated) {
                try {
                    executor.execute(Runnable { runSafely(task) })
                } catch (e: Throwable) {
                    Loggers.d(e, "execute failed")
                }
            } else {
                Loggers.d("execute but already destroyed")
            }
        }
    }

    /**
     * Exceptions from a task are logged here instead of propagating out of the executor worker.
     */
    private fun runSafely(task: Runnable) {
        try {
            task.run()
        } catch (e: Throwable) {
            Loggers.d(e, "execute failed")
        }
    }
}
