/*
 * Stores logged events in a local SQLite table, with name and payload AES-encrypted under the key
 * from SecurityUtil, and reads, prunes and deletes them. One shared instance owns the
 * SQLiteDatabase from the helper and a HandlerThread. open() must run first: the query, insert and
 * delete paths dereference db with !!, so before open() they fail, are caught and return their
 * empty, 0 or -1 result. Deletes go through runOnDbThreadSync, which blocks the caller until the
 * DB thread finishes. Reads and createEvent run on the calling thread, and a corruption exception
 * triggers a rebuild through handleDbError.
 */
package com.minevel.aiqua.sdk.db.logged_event

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.os.Handler
import android.os.HandlerThread
import com.minevel.aiqua.sdk.model.LoggedEvent
import com.minevel.aiqua.sdk.repo.ConfigRepository
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class LoggedEventDb private constructor(private val context: Context) {

    companion object {
        /**
         * Created once with the first context passed in; later calls get that same object even if
         * they pass a different context.
         */
        private var instance: LoggedEventDb? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LoggedEventDb {
            // getInstance is already @Synchronized on the companion, so the inner
            // synchronized(this) re-enters the same monitor.
            return instance ?: synchronized(this) {
                instance ?: LoggedEventDb(context).also { instance = it }
            }
        }
    }

    private val helper = LoggedEventDbHelper(context)

    /**
     * Null until open() assigns the helper's writable database; reassigned on every open() call.
     */
    private var db: SQLiteDatabase? = null
    private var thread: HandlerThread? = null
    /**
     * Bound to the looper of thread, so posted blocks run one at a time in posting order.
     */
    private var handler: Handler? = null
    private val configRepository = ConfigRepository(context)

    /**
     * Returns rows newest first, capped at limit; returns null instead of throwing so callers can
     * bail out early.
     */
    private fun queryAll(limit: Int): Cursor? {
        return try {
            val database = db!!
            database.query(
                "minevel_logged_event",
                null,
                null,
                null,
                null,
                null,
                "timestamp DESC",
                limit.toString()
            )
        } catch (e: Throwable) {
            Loggers.d(e, "get all events failed")
            handleDbError(e)
            null
        }
    }

    /**
     * Returns the number of rows removed, or 0 on failure; a null whereClause removes every row.
     */
    private fun deleteEvents(whereClause: String?, whereArgs: Array<out String>?): Int {
        return try {
            val database = db!!
            database.delete("minevel_logged_event", whereClause, whereArgs)
        } catch (e: Throwable) {
            Loggers.d(e, "delete events failed")
            handleDbError(e)
            0
        }
    }

    /**
     * The use block closes the cursor even when reading throws. Rows whose name fails to decrypt
     * are skipped, while a payload that fails to decrypt is kept as null.
     */
    private fun readEvents(cursor: Cursor): Array<LoggedEvent> {
        return try {
            cursor.use {
                val events = mutableListOf<LoggedEvent>()
                // The key is fetched once per read rather than once per row.
                val encryptionKey = SecurityUtil.getDefaultAESKey(context)
                while (it.moveToNext()) {
                    val name = SecurityUtil.decryptAES(
                        it.getString(it.getColumnIndexOrThrow("name")),
                        encryptionKey
                    ) ?: continue
                    events.add(
                        LoggedEvent(
                            name = name,
                            timestamp = it.getLong(it.getColumnIndexOrThrow("timestamp")),
                            payload = SecurityUtil.decryptAES(
                                it.getString(it.getColumnIndexOrThrow("event_payload")),
                                encryptionKey
                            ),
                        )
                    )
                }
                events.toTypedArray()
            }
        } catch (e: Throwable) {
            Loggers.d(e, "get events from cursor failed")
            handleDbError(e)
            emptyArray()
        }
    }

    /**
     * Only corruption triggers a rebuild, and only when a database has been opened; every other
     * error is left to the caller's logging.
     */
    private fun handleDbError(e: Throwable) {
        val db = this.db ?: return
        if (e is SQLiteDatabaseCorruptException) {
            try {
                Loggers.d("trying to rebuild database")
                helper.rebuild(db)
            } catch (ee: Throwable) {
                Loggers.e(ee, "database rebuild failed")
            }
        }
    }

    /**
     * Falls back to 200 when there is no storage config or it has no maxEvents.
     */
    fun maxEventCount(): Int {
        return configRepository.getEventStorageConfig()?.maxEvents
            ?: 200
    }

    /**
     * Runs [block] on the DB thread and waits for its result; runs it inline when
     * that thread is unavailable, and returns [fallback] on timeout or a null result.
     */
    fun <T : Any> runOnDbThreadSync(
        fallback: T,
        block: () -> T
    ): T {
        // Already on the DB thread, so posting and waiting would deadlock: the looper could not
        // run the block while this thread sits in await.
        if (Thread.currentThread() === thread) return block()
        val handler = this.handler
        val threadRef = this.thread
        // Before open() or after the thread has died, the block runs on the caller's thread
        // instead.
        if (handler == null || threadRef == null || !threadRef.isAlive) {
            return block()
        }

        val latch = CountDownLatch(1)
        // Written on the DB thread and read here only after the latch is released, and countDown
        // before await returning makes that write visible.
        var result: T? = null
        try {
            val posted = handler.post {
                try {
                    // If block throws, result stays null and the caller receives fallback.
                    result = block()
                } catch (e: Throwable) {
                    Loggers.d(e, "runOnDbThreadSync block threw on DB thread")
                } finally {
                    latch.countDown()
                }
            }
            // post returns false when the looper is quitting, so the block runs inline instead.
            if (!posted) return block()
            // After a timeout the posted block may still run later; its result is then discarded.
            if (!latch.await(30L, TimeUnit.SECONDS)) {
                Loggers.d("runOnDbThreadSync timed out after 30s, returning fallback")
                return fallback
            }
        } catch (e: Throwable) {
            Loggers.d(e, "runOnDbThreadSync failed, running synchronously")
            return block()
        }
        return result ?: fallback
    }

    /**
     * Synchronized so two callers cannot each start a HandlerThread. A live thread is reused, and
     * a dead one is replaced.
     */
    @Synchronized
    fun open(): LoggedEventDb {
        db = helper.writableDatabase
        val currentThread = this.thread
        if (currentThread != null && currentThread.isAlive) {
            return this
        }
        this.thread = HandlerThread("LoggedEventDb").also {
            it.start()
            this.handler = Handler(it.looper)
        }
        return this
    }

    /**
     * Queries all events with timestamp >= the given cutoff timestamp.
     */
    fun queryEventsSince(sinceTimestamp: Long): Array<LoggedEvent> {
        // Unlike the delete paths, this runs on the calling thread and has no row limit.
        return try {
            val database = db!!
            readEvents(
                database.query(
                    "minevel_logged_event",
                    null,
                    "timestamp >= ?",
                    arrayOf(sinceTimestamp.toString()),
                    null,
                    null,
                    "timestamp DESC",
                    null
                )
            )
        } catch (e: Throwable) {
            Loggers.d(e, "get events before timestamp failed")
            handleDbError(e)
            emptyArray()
        }
    }

    fun deleteOverflowEvents(): Int {
        return runOnDbThreadSync(fallback = 0) {
            try {
                // Asks for one row more than the cap. With a cap of 200, getting 201 rows back
                // proves the table holds too many.
                val cursor = queryAll(maxEventCount() + 1) ?: return@runOnDbThreadSync 0
                cursor.use {
                    if (it.count <= maxEventCount()) return@use 0
                    // In newest-first order the last row is the newest one that exceeds the cap.
                    it.moveToLast()
                    // Adding 1 makes the strict less-than also remove that row. Example: cap 200,
                    // 250 rows, row 201 has timestamp 1000, so everything below 1001 goes and 200
                    // remain. Rows sharing timestamp 1000 are removed as well.
                    val timestamp = it.getLong(it.getColumnIndexOrThrow("timestamp")) + 1
                    deleteEvents("timestamp < ?", arrayOf(timestamp.toString()))
                }
            } catch (e: Throwable) {
                Loggers.d(e, "delete overflowed events failed")
                handleDbError(e)
                0
            }
        }
    }

    fun deleteEventsOlderThanDay(): Int = runOnDbThreadSync(fallback = 0) {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in Int before widening to Long.
        val twentyFourHoursAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
        deleteEvents(
            "timestamp < ?",
            arrayOf(twentyFourHoursAgo.toString())
        )
    }

    /**
     * Names are stored encrypted, so matching cannot happen in SQL: the newest maxEventCount rows
     * are decrypted and compared, and matches are then deleted by their stored ciphertext. Older
     * rows beyond that window are never checked.
     */
    fun deleteEventsByName(eventName: String): Int {
        return runOnDbThreadSync(fallback = 0) {
            var count = 0
            try {
                val matchingEventNames = mutableListOf<String>()
                val encryptionKey = SecurityUtil.getDefaultAESKey(context)
                queryAll(maxEventCount())?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val rawString = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        val decrypted = SecurityUtil.decryptAES(rawString, encryptionKey)
                        if (decrypted == eventName) matchingEventNames.add(rawString)
                    }
                }
                if (matchingEventNames.isNotEmpty()) {
                    val database = db!!
                    database.beginTransaction()
                    try {
                        // Each delete is caught on its own so that one failure does not stop the
                        // rest; count tallies delete calls that removed rows, not the rows
                        // themselves.
                        matchingEventNames.forEachIndexed { index, name ->
                            try {
                                val deletedCount = database.delete(
                                    "minevel_logged_event",
                                    "name = ?",
                                    arrayOf(name)
                                )
                                if (deletedCount > 0) count++
                            } catch (e: Throwable) {
                                Loggers.d(e, "delete event failed: %d", index)
                            }
                        }
                        // The transaction commits only when at least one delete removed something;
                        // otherwise endTransaction rolls back.
                        if (count > 0) {
                            database.setTransactionSuccessful()
                        }
                    } finally {
                        database.endTransaction()
                    }
                }
            } catch (e: Throwable) {
                Loggers.d(e, "delete events failed")
                handleDbError(e)
            }
            count
        }
    }

    fun deleteAllEvents(): Int = runOnDbThreadSync(fallback = 0) {
        deleteEvents(null, null)
    }

    /**
     * Runs on the calling thread. Returns the new row id, or -1 when the name cannot be encrypted
     * or the insert fails.
     */
    fun createEvent(loggedEvent: LoggedEvent): Long {
        val encryptionKey = SecurityUtil.getDefaultAESKey(context)
        val encryptedEventName = SecurityUtil.encryptAES(loggedEvent.name, encryptionKey)
        if (encryptedEventName.isNullOrEmpty()) {
            Loggers.d("create event failed (no event name)")
            return -1L
        }
        val contentValues = ContentValues().apply {
            put("name", encryptedEventName)
            put("timestamp", loggedEvent.timestamp)
            put(
                "event_payload",
                SecurityUtil.encryptAES(loggedEvent.payload.toString(), encryptionKey)
            )
        }
        return try {
            db!!.insert("minevel_logged_event", null, contentValues)
        } catch (e: Throwable) {
            Loggers.d(e, "create event failed")
            handleDbError(e)
            -1L
        }
    }

    /**
     * The callback runs on the DB thread after the insert. It runs on the caller's thread with -1
     * when the thread is unavailable or the post is rejected.
     */
    fun createAsync(loggedEvent: LoggedEvent, callback: (Long) -> Unit) {
        val handler = this.handler
        val threadRef = this.thread
        if (handler == null || threadRef == null || !threadRef.isAlive) {
            callback(-1L)
            return
        }
        val posted = handler.post {
            try {
                callback(createEvent(loggedEvent))
            } catch (e: Throwable) {
                Loggers.e(e, "createAsync failed")
                callback(-1L)
            }
        }
        if (!posted) callback(-1L)
    }
}
