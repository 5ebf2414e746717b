/*
 * Keeps events as AES-encrypted JSON strings in one SQLite table, behind a single shared instance.
 * open() must run before the other calls, because it fetches the writable database and starts a
 * dedicated HandlerThread. Most methods reach the database through `database!!` and catch any
 * Throwable. Failures are logged and become 0, -1, null or an empty array. Deletes go through
 * runOnDbThreadSync, which blocks the caller until the block has run on that thread. Any error
 * passes through handleDbError, which rebuilds the database only when it is corrupt.
 */
package com.minevel.aiqua.sdk.db.event_string

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.os.Handler
import android.os.HandlerThread
import com.minevel.common.MinevelLogger
import com.minevel.common.security.SecurityUtil
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class EventStringDb private constructor(private val context: Context) {

    companion object {
        /**
         * Set by the first getInstance call, so the Context from that call is kept for the life of
         * the process.
         */
        private var instance: EventStringDb? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): EventStringDb =
            instance ?: synchronized(this) {
                instance ?: EventStringDb(context).also { instance = it }
            }
    }

    private val dbHelper = EventStringDbHelper(context)

    private var database: SQLiteDatabase? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    @Synchronized
    fun open(): EventStringDb {
        // Each call replaces the database reference with the helper's current writable database.
        database = dbHelper.writableDatabase

        // A second open() reuses a live thread, so only one DB thread exists at a time; a dead or
        // missing thread is replaced.
        if (thread?.isAlive != true) {
            thread = HandlerThread("EventStringDb").apply {
                start()
                // Created right after start(), because the looper must exist before a Handler can
                // be bound to it.
                handler = Handler(looper)
            }
        }
        return this
    }

    /**
     * Runs block on the DB thread and blocks the caller until it finishes or 30 seconds pass.
     * Callers cast the result to Int, so fallback and block results must be Int.
     */
    fun runOnDbThreadSync(
        fallback: Any,
        block: () -> Any?
    ): Any? {
        val t = thread
        // Already on the DB thread: posting and then waiting would make the thread wait on itself,
        // so the block runs inline.
        if (Thread.currentThread() == t) return block()

        val h = handler
        // Before open(), or once the thread has died, there is nothing to post to, so the block
        // runs on the caller.
        if (h == null || t == null || !t.isAlive) return block()

        return try {
            // Written on the DB thread and read after await(); the latch countDown/await pair
            // makes that write visible here.
            var result: Any? = null
            val latch = CountDownLatch(1)

            val posted = h.post {
                // A throwing block leaves result null, so the caller gets fallback.
                try { result = block() }
                catch (e: Throwable) {
                    MinevelLogger.d(e, "runOnDbThreadSync block threw on DB thread")
                }
                finally { latch.countDown() }
            }
            if (!posted) {
                // The DB thread's looper no longer accepts messages, so run the block on the caller thread.
                return block()
            }

            // A block that runs longer than 30 s makes this return fallback, and its later result
            // is dropped.
            val ok = latch.await(30, TimeUnit.SECONDS)
            if (!ok) {
                MinevelLogger.d("runOnDbThreadSync timed out after 30s, returning fallback")
                fallback
            } else {
                result ?: fallback
            }
        } catch (e: Throwable) {
            // Reached if await is interrupted or posting throws; the block is then run on the
            // caller thread.
            MinevelLogger.d(e, "runOnDbThreadSync failed, running synchronously")
            block()
        }
    }

    // Count and insert

    fun countEvents(): Int = try {
        // queryNumEntries returns a Long; it is narrowed to Int here.
        DatabaseUtils.queryNumEntries(database!!, "minevel_event_string").toInt()
    } catch (e: Throwable) {
        MinevelLogger.d(e, "get row count failed")
        handleDbError(e)
        0
    }

    fun insertEvent(event: JSONObject, timeStamp: Long): Long {
        // Encryption runs outside the try, so its exceptions reach the caller; insertEventAsync
        // catches them.
        val encryptedString = SecurityUtil.encryptAES(event.toString(), SecurityUtil.getDefaultAESKey(context))
        val values = ContentValues().apply {
            put("event_string", encryptedString)
            put("timestamp", timeStamp)
        }
        return try {
            // Returns the new row id, or -1 when SQLite reports a failed insert.
            database!!.insert("minevel_event_string", null, values)
        } catch (e: Throwable) {
            MinevelLogger.d(e, "create event failed")
            handleDbError(e)
            -1L
        }
    }

    /**
     * The callback runs on the DB thread with the row id. It runs on the caller thread with -1
     * when no live thread exists or the post is rejected.
     */
    fun insertEventAsync(event: JSONObject, timeStamp: Long, callback: (Long) -> (Unit)) {
        val h = handler
        if (h == null || thread?.isAlive != true) {
            return callback(-1L)
        }
        // post returns false once the looper is quitting.
        if (!h.post {
                try {
                    callback(insertEvent(event, timeStamp))
                } catch (e: Throwable) {
                    MinevelLogger.e(e, "createAsync failed")
                    callback(-1L)
                }
            }) {
            callback(-1L)
        }
    }

    // Query

    private fun queryAllEvents(): Cursor? = try {
        // Oldest rows first, at most 101 per query, so reads and deletes only ever see that
        // window.
        database!!.query("minevel_event_string", null, null, null, null, null, "timestamp ASC", "101")
    } catch (e: Throwable) {
        MinevelLogger.d(e, "get all events failed")
        handleDbError(e)
        null
    }

    private fun readEventStrings(
        cursor: Cursor
    ): Array<String> = try {
        // use() closes the cursor even when decryption or column lookup throws.
        cursor.use {
            ArrayList<String>().apply {
                val defaultKey = SecurityUtil.getDefaultAESKey(context)
                while (cursor.moveToNext()) {
                    val e = cursor.getString(
                        cursor.getColumnIndexOrThrow("event_string")
                    )
                    val decrypted = SecurityUtil.decryptAES(e, defaultKey)
                    // Rows whose decryption yields null are skipped, so the array can be shorter
                    // than the cursor.
                    if (decrypted != null) {
                        add(decrypted)
                    }
                }
            }.toTypedArray()
        }
    } catch (e: Throwable) {
        MinevelLogger.d(e, "get events from cursor failed")
        handleDbError(e)
        emptyArray()
    }

    /**
     * Only SQLiteDatabaseCorruptException triggers a rebuild; other errors are just logged by the
     * callers.
     */
    private fun handleDbError(e: Throwable) {
        val db = database
        if (e is SQLiteDatabaseCorruptException && null != db) {
            try {
                MinevelLogger.d("trying to rebuild database")
                dbHelper.rebuildDatabase(db)
            } catch (e: Throwable) {
                MinevelLogger.e(e, "database rebuild failed")
            }
        }
    }

    // Get all events

    fun getAllEvents(): Array<String> = queryAllEvents()?.let(::readEventStrings) ?: emptyArray()

    // Delete

    fun deleteAllEvents() = runOnDbThreadSync(0) {
        try {
            // A null where clause removes every row, and the call returns how many rows were
            // removed.
            database!!.delete("minevel_event_string", null, null)
        } catch (e: Throwable) {
            MinevelLogger.d(e, "delete all events failed")
            handleDbError(e)
            0
        }
    } as Int

    /**
     * Matches each decrypted row against events by exact string equality. The same JSON with
     * different key order or spacing will not match.
     */
    fun deleteEvents(events: List<String>, callback: EventCallback?): Int = runOnDbThreadSync(0) {
        var deletedCount = 0
        try {
            val deletedEventStrings = ArrayList<String>()
            val deletedEvents = ArrayList<JSONObject>()

            val defaultKey = SecurityUtil.getDefaultAESKey(context)

            queryAllEvents()?.use { cursor ->
                while (cursor.moveToNext()) {
                    val encryptedEventString = cursor.getString(cursor.getColumnIndexOrThrow("event_string"))
                    val eventString = SecurityUtil.decryptAES(encryptedEventString, defaultKey)
                    if (eventString == null) continue
                    if (!events.contains(eventString)) continue
                    try {
                        // The JSON is parsed before either list is appended, so deletedEvents[i]
                        // always pairs with deletedEventStrings[i]. Rows that fail to parse are
                        // skipped in both lists.
                        deletedEvents.add(JSONObject(eventString))
                        deletedEventStrings.add(encryptedEventString)
                    } catch (e: Throwable) {
                        MinevelLogger.d(e, "invalid event string: %s", eventString)
                    }
                }
            }
            // Nothing matched, so it returns 0 without opening a transaction.
            if (deletedEventStrings.isEmpty()) return@runOnDbThreadSync deletedCount

            val db = database!!
            db.beginTransaction()
            try {
                val deletedWithCallback = ArrayList<JSONObject>()

                deletedEventStrings.forEachIndexed { i, event ->
                    try {
                        // Deletes by stored ciphertext, so rows sharing that exact ciphertext go
                        // together. A later entry with the same ciphertext deletes 0 and is not
                        // counted.
                        val count = db.delete("minevel_event_string", "event_string == ?", arrayOf(event))
                        if (count > 0) {
                            deletedWithCallback.add(deletedEvents[i])
                            deletedCount++
                        }
                    } catch (e: Throwable) {
                        MinevelLogger.d(e, "delete event failed: %d", i)
                    }
                }
                // Commits only if at least one row was deleted. Callbacks run inside the
                // still-open transaction, on the DB thread.
                if (deletedCount > 0) {
                    db.setTransactionSuccessful()
                    deletedWithCallback.forEach { callback?.onEvent(it) }
                }
            } finally {
                // Commits if marked successful, otherwise rolls back; it runs even when a callback
                // throws.
                db.endTransaction()
            }
        } catch (e: Throwable) {
            MinevelLogger.d(e, "delete events failed")
            handleDbError(e)
        }
        return@runOnDbThreadSync deletedCount
    } as Int

    /**
     * Called once per deleted event, with the parsed JSON, from the thread that ran the delete
     * block.
     */
    interface EventCallback {
        fun onEvent(event: JSONObject)
    }

    fun deleteEventsByName(eventName: String): Int = runOnDbThreadSync(0) {
        var deletedCount = 0
        try {
            val deletedEventStrings = ArrayList<String>()

            val defaultKey = SecurityUtil.getDefaultAESKey(context)

            queryAllEvents()?.use { cursor ->
                while (cursor.moveToNext()) {
                    val encryptedEventString = cursor.getString(cursor.getColumnIndexOrThrow("event_string"))
                    val eventString = SecurityUtil.decryptAES(encryptedEventString, defaultKey)
                    if (eventString == null) continue
                    try {
                        val event = JSONObject(eventString)
                        // Compares the "eventName" field of each decrypted event; rows that fail
                        // to parse are logged and kept.
                        if (event.optString("eventName") == eventName)
                            deletedEventStrings.add(encryptedEventString)
                    } catch (e: Throwable) {
                        MinevelLogger.d(e, "invalid event string: %s", eventString)
                    }
                }
            }
            if (deletedEventStrings.isEmpty()) return@runOnDbThreadSync deletedCount

            val db = database!!
            db.beginTransaction()
            try {
                deletedEventStrings.forEachIndexed { i, eventString ->
                    try {
                        val count = db.delete(
                            "minevel_event_string", "event_string == ?", arrayOf(eventString)
                        )
                        if (count > 0) deletedCount++
                    } catch (e: Throwable) {
                        MinevelLogger.d(e, "delete event failed: %d", i)
                    }
                }
                // Same commit rule as deleteEvents: the transaction is marked successful only
                // after a delete took effect.
                if (deletedCount > 0) db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Throwable) {
            MinevelLogger.d(e, "delete events failed")
            handleDbError(e)
        }
        return@runOnDbThreadSync deletedCount
    } as Int
}
