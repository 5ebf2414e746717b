/*
 * Builds ad impression, click and sale events as JSON and sends each one to the REST API at once.
 * An event is stored in a local database only when its send fails. All database work and every
 * change to the stored-event count run as tasks on one single-thread executor, so they happen in
 * submission order and never overlap. Construction queues a task that prunes stored events, reads
 * the count and starts a loop that resends stored rows every 15 seconds and deletes each row that
 * succeeds. After destroy has run, new tasks are logged and dropped.
 */
package com.minevel.internal.rmn

import android.content.Context
import com.minevel.aiqua.sdk.Utility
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

internal class RmnEventHandler(context: Context, restApi: RmnRestApi?) {


    /**
     * This single worker thread is also the lock that execute takes before it checks for shutdown
     * and submits a task.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val dbAdapter = RmnEventDbAdapter()
    // Set at construction, so logEvent sends at once; a failed event is stored by a task queued
    // after the init task.
    @Volatile
    private var restApi: RmnRestApi? = restApi

    /**
     * It is read and written only inside executor tasks. If the first read fails, the count stays
     * 0, and retry passes skip sending until a later failed event raises it.
     */
    private var eventsCount = 0

    init {
        // Each step has its own try, so a pruning failure still lets the count be read and the
        // retry loop start.
        execute {
            // clear expired and overflowed events, then count
            try {
                val n = dbAdapter.clearExpired(context)
                Loggers.d("delete expired: %d", n)
            } catch (t: Throwable) {
                Loggers.d(t, "delete expired failed")
            }
            try {
                val n = dbAdapter.clearOverflowed(context)
                Loggers.d("delete overflowed: %d", n)
            } catch (t: Throwable) {
                Loggers.d(t, "delete overflowed failed")
            }
            try {
                eventsCount = dbAdapter.getEventsCount(context)
            } catch (t: Throwable) {
                Loggers.d(t, "get event count failed")
            }

            Loggers.d("initialize: count=%d", eventsCount)

            handleUnsentEvents(context)
        }

    }

    /**
     * The call is queued like any other task, so tasks submitted before it still run. Once
     * shutdown has run, execute drops every new task, including the retry loop's next pass.
     */
    fun destroy() {
        execute {
            Loggers.d("destroy")
            // After this, logEvent neither sends nor stores new events, because restApi?. skips
            // the call.
            restApi = null
            dbAdapter.close()
            executor.shutdown()
        }
    }

    fun flush(context: Context) {
        execute {
            Loggers.d("flush")

            val list = dbAdapter.getEvents(context)
            // Rows stay stored until their send succeeds. Each success deletes its row and
            // lowers the count.
            sendEvents(context, list)
        }
    }

    fun clear(context: Context) {
        execute {
            Loggers.d("clear")
            dbAdapter.clear(context)
            // This runs in the same task as the delete, so no queued count update can land between
            // the two.
            eventsCount = 0
        }
    }

    fun logProductAdImpression(context: Context, adId: String, misc: String?) {

        val event = getBaseEvent(context, "impression")
            .put("ad_id", adId)
            .put("misc", misc ?: "")

        logEvent(context, event)
    }

    fun logProductAdClick(context: Context, adId: String, misc: String?) {

        val event = getBaseEvent(context, "click")
            .put("ad_id", adId)
            .put("misc", misc ?: "")

        logEvent(context, event)
    }

    /**
     * An empty list still produces an empty "sales" array.
     */
    fun logProductAdSales(context: Context, orderId: String?, sales: List<Sale>) {

        val event = getBaseEvent(context, "sale")

        val jsonSales = JSONArray()
        for (sale in sales) {
            jsonSales.put(sale.toVendorEventInfo())
        }
        event.put("sales", jsonSales)

        if (!orderId.isNullOrEmpty()) {
            event.put("order_id", orderId)
        }

        logEvent(context, event)
    }

    /**
     * This runs on the worker thread. The finally block schedules the next pass even when reading
     * fails. The delayed main-thread post queues that pass back onto the executor.
     */
    private fun handleUnsentEvents(context: Context) {

        try {
            if (eventsCount > 0) {
                val list = dbAdapter.getEvents(context)
                sendEvents(context, list)
            }
        } catch (t: Throwable) {
            Loggers.d(t, "handle unsent events failed")
        } finally {
            MinevelUtil.runOnMainThread(SENT_TO_SERVER_INTERVAL_MS) {
                execute {
                    handleUnsentEvents(context)
                }
            }
        }
    }

    /**
     * This runs on the caller's thread. Only the error callback queues an insert. A negative id
     * leaves the count unchanged.
     */
    private fun logEvent(context: Context, event: JSONObject) {
        restApi?.logEvent(context, event, object : AsyncResult<Void?>() {
            override fun onError(error: MinevelError, errorMessage: String?, throwable: Throwable?) {
                if (throwable == null) {
                    Loggers.d("log event failed: %s, %s", error, errorMessage)
                } else {
                    Loggers.d(throwable, "log event failed: %s, %s", error, errorMessage)
                }
                execute {
                    val id = dbAdapter.addEvent(context, event)
                    if (id >= 0) {
                        eventsCount += 1
                    } else {
                        Loggers.d("insert event failed")
                    }
                }
            }
        })
    }

    /**
     * One async send is issued per row without waiting for the others. A success subtracts the
     * rows actually deleted, so a row that an earlier pass already removed subtracts 0. A failure
     * is only logged, and its row stays for the next pass.
     */
    private fun sendEvents(context: Context, list: List<Pair<Long, JSONObject>>, updateCount: Boolean = true) {

        Loggers.d("start sending events: %d, %b", list.size, updateCount)

        for (pair in list) {
            val id = pair.first
            val event = pair.second

            restApi?.logEvent(context, event, object : AsyncResult<Void?>() {
                override fun onSuccess(result: Void?) {
                    execute {
                        val n = dbAdapter.deleteEvent(context, id)
                        if (updateCount) {
                            eventsCount -= n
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

    private fun getBaseEvent(context: Context, eventType: String): JSONObject {
        return JSONObject().put("event_type", eventType)
            .put("marketplace_id", (Minevel.rmn as? RmnSdk)?.marketPlaceId)
            .put("session_id", Utility.getMinevelId(context).toString())
            .put("device_type", "android")
    }

    /**
     * Each task is wrapped so that anything it throws is logged and does not reach the worker
     * thread. Submission errors are logged too.
     */
    private fun execute(runnable: Runnable) {
        synchronized(executor) {
            if (executor.isShutdown || executor.isTerminated) {
                Loggers.d("execute but already destroyed")
            } else {
                try {
                    executor.execute {
                        try {
                            runnable.run()
                        } catch (t: Throwable) {
                            Loggers.d(t, "execute failed")
                        }
                    }
                } catch (t: Throwable) {
                    Loggers.d(t, "execute failed")
                }
            }
        }
    }

    companion object {
        /**
         * The 15 s delay starts once a pass has issued its sends, not when those sends complete.
         */
        private const val SENT_TO_SERVER_INTERVAL_MS: Long = 15000
    }
}
