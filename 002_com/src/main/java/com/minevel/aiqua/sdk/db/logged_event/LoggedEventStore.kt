/*
 * Stores logged events in the minevel_logged_event table through one shared instance, encrypting
 * name and payload on insert and decrypting them on read with the app's default AES key. Callers
 * get the instance from getInstance and must call open() so that db is set. Before that, every
 * query path fails inside its own try and returns an empty array, 0 or -1. Each failure is logged
 * and passed to handleError, which rebuilds the table only on corruption. Size is bounded by
 * deleteExpiredEvents (older than one day) and deleteOverflowedEvents (beyond the newest
 * maxEventCount), alongside deletes by name and a full delete.
 */
package com.minevel.aiqua.sdk.db.logged_event

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import com.minevel.aiqua.sdk.model.LoggedEvent
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil.Companion.decryptAES
import com.minevel.common.security.SecurityUtil.Companion.encryptAES
import com.minevel.common.security.SecurityUtil.Companion.getDefaultAESKey

class LoggedEventStore private constructor(context: Context) {
    /**
     * Used only to fetch the AES key for each encrypt or decrypt.
     */
    private val appContext: Context = context
    private val dbHelper = LoggedEventDatabase(context)
    /**
     * Null until open() runs; every use reads it with !!, so calls made before open() end in their
     * catch branch.
     */
    private var db: SQLiteDatabase? = null
    private val repository = PreferenceStore(context)
    /**
     * Read again on every access, so a changed storage setting takes effect at once; falls back to
     * 200 when the chain yields null.
     */
    val maxEventCount: Int
        get() = repository.eventStorage?.maxCount ?: 200

    fun open(): LoggedEventStore {
        db = dbHelper.writableDatabase
        return this
    }

    /**
     * Returns events at or after timestamp, newest first; a query failure yields an empty array.
     */
    fun getEventsSince(timestamp: Long): Array<LoggedEvent> {
        return try {
            val cursor = db!!.query(
                "minevel_logged_event",
                null,
                "timestamp >= ?",
                arrayOf(timestamp.toString()),
                null,
                null,
                "timestamp DESC",
                null
            )
            readEvents(cursor)
        } catch (err: Throwable) {
            Loggers.d(err, "get events before timestamp failed")
            handleError(err)
            emptyArray<LoggedEvent>()
        }
    }

    private fun readEvents(cursor: Cursor): Array<LoggedEvent> {
        try {
            // use closes the cursor on both the normal return and an exception.
            cursor.use {
                val events = mutableListOf<LoggedEvent>()
                val key = getDefaultAESKey(appContext)
                while (cursor.moveToNext()) {
                    // A row whose name does not decrypt is skipped, while a payload that fails to
                    // decrypt still keeps the event with a null payload.
                    val name = decryptAES(
                        cursor.getString(cursor.getColumnIndexOrThrow("name")), key
                    ) ?: continue
                    events.add(
                        LoggedEvent(
                            name = name,
                            timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                            payload = decryptAES(
                                cursor.getString(cursor.getColumnIndexOrThrow("event_payload")), key
                            )
                        )
                    )
                }
                return events.toTypedArray()
            }
        } catch (err: Throwable) {
            Loggers.d(err, "get events from cursor failed")
            handleError(err)
            return emptyArray<LoggedEvent>()
        }
    }

    private fun handleError(err: Throwable) {
        // Without an open database there is nothing to rebuild.
        val database = db ?: return
        // Only corruption triggers recreateTable; other errors leave the database as it is, and a
        // failed rebuild is logged and swallowed.
        if (err is SQLiteDatabaseCorruptException) try {
            Loggers.d("trying to rebuild database")
            dbHelper.recreateTable(database)
        } catch (err2: Throwable) {
            Loggers.e(err2, "database rebuild failed")
        }
    }

    private fun getAllEvents(limit: Int): Cursor? {
        return try {
            // Newest first and capped at limit rows, so rows older than the limit never reach
            // callers.
            db!!.query("minevel_logged_event", null, null, null, null, null, "timestamp DESC", limit.toString())
        } catch (err: Throwable) {
            Loggers.d(err, "get all events failed")
            handleError(err)
            null
        }
    }

    private fun deleteEvents(whereClause: String?, whereArgs: Array<String>?): Int {
        return try {
            db!!.delete("minevel_logged_event", whereClause, whereArgs)
        } catch (err: Throwable) {
            Loggers.d(err, "delete events failed")
            handleError(err)
            0
        }
    }

    fun deleteEventsByName(eventName: String): Int {
        var count = 0
        return try {
            val deletedNames = mutableListOf<String>()
            val key = getDefaultAESKey(appContext)
            // Only the newest maxEventCount rows are scanned; older rows with a matching name
            // stay.
            val cursor = getAllEvents(maxEventCount) ?: return 0
            cursor.use {
                while (cursor.moveToNext()) {
                    val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                    // Names are compared after decryption, but the stored ciphertext is collected
                    // so that the delete below can match the column exactly.
                    if (decryptAES(name, key) == eventName) deletedNames.add(name)
                }
            }
            if (deletedNames.isEmpty()) return count
            val database = db!!
            database.beginTransaction()
            try {
                // All deletes share one transaction; a failing delete is logged by its index and
                // the loop goes on.
                for (name in deletedNames.withIndex()) try {
                    val deleted = database.delete("minevel_logged_event", "name = ?", arrayOf(name.value))
                    // count grows by one for each collected name whose delete removed at least one
                    // row, so it counts names, not rows; a name collected twice removes its rows
                    // on the first pass and adds nothing on the second.
                    if (deleted > 0) count += 1
                } catch (err: Throwable) {
                    Loggers.d(err, "delete event failed: %d", name.index)
                }
                // Commits only when something was deleted; otherwise endTransaction rolls back.
                if (count > 0) database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            count
        } catch (err: Throwable) {
            Loggers.d(err, "delete events failed")
            handleError(err)
            count
        }
    }

    fun deleteAllEvents(): Int = deleteEvents(null, null)
    fun deleteExpiredEvents(): Int {
        // events older than one day
        val limit = System.currentTimeMillis() - 86400000
        return deleteEvents("timestamp < ?", arrayOf(limit.toString()))
    }

    fun deleteOverflowedEvents(): Int {
        return try {
            // Fetching one row beyond the cap shows whether the cap is exceeded.
            val cursor = getAllEvents(maxEventCount + 1) ?: return 0
            cursor.use {
                if (cursor.count > maxEventCount) {
                    // drop everything up to and including the timestamp of the first row past the limit
                    cursor.moveToLast()
                    // Example: with maxEventCount 200 and 250 rows, the cursor holds the 201
                    // newest; if the 201st has timestamp 1000, rows below 1001 go, leaving 200, or
                    // fewer when newer rows share timestamp 1000.
                    val limit = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")) + 1
                    deleteEvents("timestamp < ?", arrayOf(limit.toString()))
                } else {
                    0
                }
            }
        } catch (err: Throwable) {
            Loggers.d(err, "delete overflowed events failed")
            handleError(err)
            0
        }
    }

    fun insertEvent(loggedEvent: LoggedEvent): Long {
        val key = getDefaultAESKey(appContext)
        val encryptedEventName = encryptAES(loggedEvent.name, key)
        // Without an encrypted name the event is not stored, and -1 matches the failure value of
        // SQLiteDatabase.insert.
        if (encryptedEventName.isNullOrEmpty()) {
            Loggers.d("create event failed (no event name)")
            return -1
        }
        val values = ContentValues()
        values.put("name", encryptedEventName)
        values.put("timestamp", loggedEvent.timestamp)
        values.put(
            "event_payload", encryptAES("${loggedEvent.payload}", key)
        )
        try {
            // Returns the new row id, or -1 from either insert or the catch branch.
            return db!!.insert("minevel_logged_event", null, values)
        } catch (err: Throwable) {
            Loggers.d(err, "create event failed")
            handleError(err)
            return -1
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: LoggedEventStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LoggedEventStore {
            return instance ?: synchronized(this) {
                // Only the first context passed in is kept; later calls reuse the instance and
                // ignore their context.
                instance ?: LoggedEventStore(context).also { instance = it }
            }
        }
    }
}
