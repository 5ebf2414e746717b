package com.minevel.aiqua.sdk.db.logged_event

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import com.minevel.aiqua.sdk.model.LoggedEvent
import com.minevel.common.MinevelLogger
import com.minevel.common.security.SecurityUtil

// Maximum data store limit
private const val MAX_ROW_COUNT = 200

// Data timestamp minimum keep time
private const val MIN_TIME_MILLIS = 24 * 60 * 60 * 1000

/**
 * Handler the database operations.
 */
class LoggedEventDbAdapter private constructor(context: Context) {

    // DB helper
    private val context = context
    /**
     * db stays null until open(). Calls made before open() or after close() fail on db!! and
     * return an empty array, 0 or -1.
     */
    private var dbHelper: LoggedEventDbHelper = LoggedEventDbHelper(this.context)

    // DB object
    private var db: SQLiteDatabase? = null

    companion object {
        // Singleton
        private var instance: LoggedEventDbAdapter? = null

        /**
         * Get singleton instance.
         *
         * @param context
         * @return instance
         */
        @Synchronized
        @JvmStatic
        fun getInstance(context: Context): LoggedEventDbAdapter {
            // The first context passed is kept for the life of the process. Later contexts are
            // ignored.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = LoggedEventDbAdapter(context)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Open to write data.
     * @return instance
     */
    fun open(): LoggedEventDbAdapter {
        // The first writable open creates, upgrades or downgrades the file through the helper's
        // callbacks.
        db = dbHelper.writableDatabase
        return this
    }

    /**
     * Close the database.
     */
    fun close() {
        dbHelper.close()
        // Clearing db also makes onError skip rebuilds until open() is called again.
        db = null
    }

    /**
     * Get array of LoggedEvent from database, latest `limit` rows (MAX_ROW_COUNT by default).
     *
     * @return array of logged event, could be empty
     */
    fun getAll(limit: Int = MAX_ROW_COUNT): Array<LoggedEvent> {
        // A failed query gives a null cursor, which becomes an empty array.
        return getAllCursor(limit)?.let { getEventsFromCursor(it) } ?: emptyArray()
    }

    /**
     * Get array of LoggedEvent from database, later than or equal to the timestamp.
     *
     * @param timestamp limit timestamp
     * @return array of logged event, could be empty
     */
    fun getBeforeTimestamp(timestamp: Long): Array<LoggedEvent> {
        // Returns rows with timestamp >= the given value. There is no ORDER BY, so row order is up
        // to SQLite.
        return try {
            db!!.query(
                LoggedEventContract.TABLE_NAME,
                null,
                SQL_SELECT_LOGGED_EVENTS_LATER_THAN,
                arrayOf(timestamp.toString()),
                null,
                null,
                null,
                null
            )?.let { getEventsFromCursor(it) } ?: emptyArray()
        } catch (t: Throwable) {
            MinevelLogger.Loggers.d(t, "get events before timestamp failed")
            onError(t)
            emptyArray()
        }
    }

    /**
     * Delete overflowed data by timestamp, latest MAX_ROW_COUNT rows.
     *
     * The opposite is to get latest MAX_ROW_COUNT+1 rows (borderLine), then set
     * all data which are earlier than the last (oldest) row as the delete
     * limit.
     *
     * @return number of overflowed data have been deleted
     */
    fun deleteOverflowed(): Int {
        try {
            // The newest 201 rows come back newest first. If all 201 exist, the last one is the
            // newest row that must go.
            getAllCursor(MAX_ROW_COUNT + 1)?.use { cursor ->
                // Select latest MAX_ROW_COUNT+1 rows
                // Avoid if rows number is under MAX_ROW_COUNT, no need to query
                if (cursor.count > MAX_ROW_COUNT) {
                    // By query result order DESC, the last one is the oldest, then set delete timestamp limit
                    cursor.moveToLast()
                    // Example: the 201st row has timestamp 1000, so rows with timestamp < 1001 are
                    // deleted. Newer rows that share timestamp 1000 are deleted too, so fewer than
                    // 200 rows can remain.
                    val deleteBefore = cursor.getLong(cursor.getColumnIndexOrThrow(LoggedEventContract.COLUMN_NAME_TIMESTAMP)) + 1

                    // Delete the data which are old than delete limit
                    val deletedCount = delete(
                        SQL_SELECT_LOGGED_EVENTS_EARLIER_THAN,
                        arrayOf(deleteBefore.toString())
                    )
                    return deletedCount
                }
                // 200 rows or fewer means there is no overflow.
                return 0
            }
            // Reached only when the query failed and returned a null cursor.
            return 0
        } catch (t: Throwable) {
            MinevelLogger.Loggers.d(t, "delete overflowed events failed")
            onError(t)
            return 0
        }
    }

    /**
     * Delete outdated data which are older than one day.
     *
     * @return number of outdated data have been deleted
     */
    fun deleteOutdated(): Int {
        // Only deal with one day ago data
        val deleteUntil = System.currentTimeMillis() - MIN_TIME_MILLIS
        // Delete the data which are older than one day
        val deletedCount = delete(
            SQL_SELECT_LOGGED_EVENTS_EARLIER_THAN,
            arrayOf(deleteUntil.toString())
        )
        // The cutoff is now minus 86,400,000 ms. Example: at now = 100,000,000 the cutoff is
        // 13,600,000. A row stamped exactly at the cutoff is kept. A failed delete counts as 0.
        return deletedCount
    }

    /**
     * Delete all data.
     *
     * @return number of deleted data
     */
    fun deleteAll(): Int {
        // A null where clause removes every row.
        return delete(null, null)
    }

    /**
     * Insert new data from object.
     *
     * @param loggedEvent which should insert
     * @return data id
     */
    fun create(loggedEvent: LoggedEvent): Long {
        // -1 means nothing was inserted, which is the same value SQLiteDatabase.insert returns on
        // error.
        var dataId = -1L
        val secretKey = SecurityUtil.getDefaultAESKey(context)
        // The name column is NOT NULL. A null or empty ciphertext skips the insert instead of
        // storing an unreadable row.
        SecurityUtil.encryptAES(loggedEvent.name, secretKey)?.takeIf { it.isNotEmpty() }?.let {
            val values = ContentValues().apply {
                put(LoggedEventContract.COLUMN_NAME_NAME, it)
                put(LoggedEventContract.COLUMN_NAME_TIMESTAMP, loggedEvent.timestamp)
                // A null result here is allowed, because the parameters column is nullable.
                put(LoggedEventContract.COLUMN_NAME_PARAMETERS, SecurityUtil.encryptAES(loggedEvent.parameters.toString(), secretKey))
            }
            dataId = try {
                db!!.insert(LoggedEventContract.TABLE_NAME, null, values)
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "create event failed")
                onError(t)
                -1
            }
        } ?: run {
            MinevelLogger.Loggers.d("create event failed (no event name)")
        }
        return dataId
    }

    /**
     * Select data by descending timestamp order.
     *
     * @param limit max row count
     * @return Cursor of select result
     */
    private fun getAllCursor(limit: Int): Cursor? {
        return try {
            // Newest first. The limit becomes the SQL LIMIT clause.
            db!!.query(
                LoggedEventContract.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                SQL_SELECT_LOGGED_EVENTS_ORDER_BY,
                limit.toString()
            )
        } catch (t: Throwable) {
            MinevelLogger.Loggers.d(t, "get all events failed")
            onError(t)
            null
        }
    }

    /**
     * Deletes data matching the where clause.
     *
     * @param where where clause
     * @param whereArgs args
     * @return number of deleted data
     */
    private fun delete(where: String?, whereArgs: Array<String>?): Int {
        return try {
            // Callers pass only the constant selections, with values bound through "?".
            db!!.delete(LoggedEventContract.TABLE_NAME, where, whereArgs)
        } catch (t: Throwable) {
            MinevelLogger.Loggers.d(t, "delete events failed")
            onError(t)
            0
        }
    }

    /**
     * Parse cursor to array of LoggedEvent
     *
     * @param cursor of data
     * @return array of LoggedEvent, could be empty
     */
    private fun getEventsFromCursor(cursor: Cursor): Array<LoggedEvent> {
        return try {
            // use closes the cursor on both return and throw.
            cursor.use { c ->
                val loggedEventList = mutableListOf<LoggedEvent>()
                val secretKey = SecurityUtil.getDefaultAESKey(context)
                while (c.moveToNext()) {
                    // Rows whose name fails to decrypt are dropped. Parameters that fail to
                    // decrypt are kept as null.
                    SecurityUtil.decryptAES(c.getString(c.getColumnIndexOrThrow(LoggedEventContract.COLUMN_NAME_NAME)), secretKey)?.let {
                        loggedEventList.add(
                            LoggedEvent(
                                it,
                                c.getLong(c.getColumnIndexOrThrow(LoggedEventContract.COLUMN_NAME_TIMESTAMP)),
                                SecurityUtil.decryptAES(c.getString(c.getColumnIndexOrThrow(LoggedEventContract.COLUMN_NAME_PARAMETERS)), secretKey)
                            )
                        )
                    }
                }
                return loggedEventList.toTypedArray()
            }
        } catch (t: Throwable) {
            MinevelLogger.Loggers.d(t, "get events from cursor failed")
            onError(t)
            emptyArray()
        }
    }

    /**
     * Check which error has occurred.
     * If it is the database corruption error then handle it.
     *
     * @param t Throwable of error
     */
    private fun onError(t: Throwable) {
        // Only corruption triggers a rebuild, which drops the table and discards every stored
        // event.
        if (t is SQLiteDatabaseCorruptException) {
            // With no open db there is nothing to rebuild.
            db?.let {
                try {
                    MinevelLogger.Loggers.d("trying to rebuild database")
                    dbHelper.rebuild(it)
                } catch (t: Throwable) {
                    MinevelLogger.Loggers.e(t, "database rebuild failed")
                }
            }
        }
    }

}
