/*
 * Stores LoggedEvent rows through EventDatabaseHelper. Name and parameters are encrypted with
 * SecurityUtil's default AES key on insert and decrypted on read. One shared instance comes from
 * obtain, and openWritableDatabase must run first: until then database is null, and the !! inside
 * each try makes reads, inserts and deletes return their failure values. Failures are logged and
 * become empty arrays, 0 or -1. A SQLiteDatabaseCorruptException also makes handleError drop and
 * recreate the table. Trimming has two policies: deleteOverflow keeps about the newest 200 rows
 * and deleteExpired removes rows older than a day.
 */
package com.minevel.aiqua.sdk.db.logged_event

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import com.minevel.aiqua.sdk.model.LoggedEvent
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil

/**
 * A store to save/read LoggedEvent from database
 */
class LoggedEventStore private constructor(private val appContext: Context) {
    companion object {
        /**
         * The Context from the first obtain call is kept for the life of the process; contexts
         * passed to later calls are ignored.
         */
        private var instance: LoggedEventStore? = null

        @JvmStatic
        @Synchronized
        fun obtain(context: Context): LoggedEventStore {
            instance?.let { return it }
            synchronized(this) {
                // @Synchronized already holds the companion's lock, so this block re-enters the
                // same monitor and the second check always sees the current instance.
                instance?.let { return it }
                return LoggedEventStore(context).also { instance = it }
            }
        }
    }

    private val dbHelper: EventDatabaseHelper = EventDatabaseHelper(appContext)
    private var database: SQLiteDatabase? = null

    /**
     * Returns at most latest rows, newest first, with the limit passed as text; on failure it
     * returns null.
     */
    private fun query(latest: Int): Cursor? {
        return try {
            database!!.query(
                "minevel_logged_event",
                null,
                null,
                null,
                null,
                null,
                "timestamp DESC",
                "$latest"
            )
        } catch (e: Throwable) {
            Loggers.d(e, "get all events failed")
            handleError(e)
            return null
        }
    }

    /**
     * Returns the number of rows deleted, or 0 on failure. A null whereClause deletes every row.
     */
    private fun deleteBy(whereClause: String?, whereArgs: Array<String>?): Int {
        return try {
            database!!.delete("minevel_logged_event", whereClause, whereArgs)
        } catch (e: Throwable) {
            Loggers.d(e, "delete events failed")
            handleError(e)
            return 0
        }
    }

    /**
     * The cursor is always closed by use. A row whose name decrypts to null is skipped through
     * continue, while a null parameters value is kept. Any exception part way through throws away
     * the rows already read and returns an empty array.
     */
    private fun readEvents(cursor: Cursor): Array<LoggedEvent> {
        return try {
            cursor.use {
                val list = mutableListOf<LoggedEvent>()
                val key = SecurityUtil.getDefaultAESKey(appContext)
                while (cursor.moveToNext()) {
                    val colName = cursor.getColumnIndexOrThrow("name")
                    val colTs = cursor.getColumnIndexOrThrow("timestamp")
                    val colParams = cursor.getColumnIndexOrThrow("parameters")
                    list += LoggedEvent(
                        name = SecurityUtil.decryptAES(cursor.getString(colName), key) ?: continue,
                        timestamp = cursor.getLong(colTs),
                        parameters = SecurityUtil.decryptAES(cursor.getString(colParams), key)
                    )
                }
                list.toTypedArray()
            }
        } catch (e: Throwable) {
            Loggers.d(e, "get events from cursor failed")
            handleError(e)
            arrayOf()
        }
    }

    /**
     * Only corruption triggers a rebuild, and the rebuild erases every stored event. Errors during
     * the rebuild are logged at error level and not rethrown.
     */
    private fun handleError(e: Throwable) {
        if (e is SQLiteDatabaseCorruptException) {
            database?.let {
                try {
                    Loggers.d("trying to rebuild database")
                    dbHelper.dropAndRecreate(it)
                } catch (e: Throwable) {
                    Loggers.e(e, "database rebuild failed")
                }
            }
        }
    }

    fun openWritableDatabase(): LoggedEventStore {
        database = dbHelper.writableDatabase
        return this
    }

    /**
     * The bound is inclusive and there is no ORDER BY, so rows come back in whatever order SQLite
     * yields.
     */
    fun getEventsSince(timestamp: Long): Array<LoggedEvent> {
        return try {
            database!!.query(
                "minevel_logged_event", null,
                "timestamp >= ?",
                arrayOf(timestamp.toString()),
                null, null, null, null
            )?.let { readEvents(it) } ?: arrayOf()
        } catch (e: Throwable) {
            Loggers.d(e, "get events before timestamp failed")
            handleError(e)
            arrayOf()
        }
    }

    fun deleteOverflow(): Int {
        return try {
            // keep only the newest 200 events
            val newerEvents = query(201) ?: return 0
            newerEvents.use {
                // Asking for 201 rows tells whether the table exceeds 200 without counting all of
                // them.
                if (it.count <= 200) return 0
                it.moveToLast()
                val tsColumnIndex = it.getColumnIndexOrThrow("timestamp")
                // The last cursor row is the 201st newest. For example, if its timestamp is 1000,
                // every row with timestamp below 1001 is deleted. Rows among the newest 200 that
                // share timestamp 1000 go too, so fewer than 200 can remain.
                val endTimestamp = it.getLong(tsColumnIndex) + 1L
                deleteBy("timestamp < ?", arrayOf(endTimestamp.toString()))
            }
        } catch (e: Throwable) {
            Loggers.d(e, "delete overflowed events failed")
            handleError(e)
            return 0
        }
    }

    fun deleteExpired(): Int {
        // events older than one day
        val endTimestamp = System.currentTimeMillis() - 86400000L
        // 86400000 ms is 24 hours, and stored timestamps are compared as epoch milliseconds.
        // Because the comparison is strict, an event exactly at the cutoff survives.
        return deleteBy("timestamp < ?", arrayOf(endTimestamp.toString()))
    }

    /**
     * Returns the new row id, or -1 when encryption yields no name or the insert fails.
     */
    fun insertEvent(loggedEvent: LoggedEvent): Long {
        val key = SecurityUtil.getDefaultAESKey(appContext)
        val encName = SecurityUtil.encryptAES(loggedEvent.name, key)
        if (encName.isNullOrEmpty()) {
            Loggers.d("create event failed (no event name)")
            return -1L
        }
        val contentValues = ContentValues().apply {
            put("name", encName)
            put("timestamp", loggedEvent.timestamp)
            // String interpolation turns a null parameters value into the text "null". That text
            // is encrypted, so it reads back as "null" rather than null.
            put("parameters", SecurityUtil.encryptAES("${loggedEvent.parameters}", key))
        }
        return try {
            database!!.insert("minevel_logged_event", null, contentValues)
        } catch (e: Throwable) {
            Loggers.d(e, "create event failed")
            handleError(e)
            -1L
        }
    }

    /**
     * Returns how many rows were removed.
     */
    fun deleteAll(): Int {
        return deleteBy(null, null)
    }
}
