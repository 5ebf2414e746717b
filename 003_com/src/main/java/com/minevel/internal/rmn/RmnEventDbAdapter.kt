/*
 * Keeps events as AES-encrypted JSON rows in a local SQLite table, with an integer _id and the
 * time each row was written. Callers add rows with addEvent, read them oldest first with getEvents
 * as (_id, JSON) pairs, and remove individual rows by id with deleteEvent. clearExpired and
 * clearOverflowed trim the table by age and by size. Each method opens the database lazily through
 * getDatabase, which caches one SQLiteOpenHelper until close(). If the database can't be opened,
 * methods return -1, 0 or an empty list instead of throwing.
 */
package com.minevel.internal.rmn

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.minevel.common.MinevelLogger
import com.minevel.common.security.SecurityUtil
import org.json.JSONObject

internal class RmnEventDbAdapter {

    companion object {
        private const val DATABASE_NAME = "minevel_rmn_events.db"
        /**
         * Any change to this number, up or down, drops the table and all stored events through
         * onUpgrade or onDowngrade.
         */
        private const val DATABASE_VERSION = 2

        private const val TABLE_EVENTS = "events"
        private const val COLUMN_TIMESTAMP = "timestamp"
        private const val COLUMN_EVENT_INFO = "eventInfo"
        private val SQL_CREATE_EVENTS_TABLE = """
            CREATE TABLE $TABLE_EVENTS (
                _id INTEGER PRIMARY KEY,
                $COLUMN_TIMESTAMP INTEGER NOT NULL,
                $COLUMN_EVENT_INFO TEXT
            )
        """.trimIndent()
        private const val SQL_DROP_EVENTS_TABLE = "DROP TABLE IF EXISTS $TABLE_EVENTS"

        /**
         * Equals 86,400,000, which fits in an Int. clearExpired removes rows whose timestamp is
         * older than now minus this value.
         */
        const val MAX_LIFECYCLE_MS = 1 * 24 * 60 * 60 * 1000 // 1 day
        /**
         * This cap only takes effect when clearOverflowed is called; addEvent inserts without
         * checking it.
         */
        const val MAX_RECORDS_COUNT = 200
    }

    /**
     * Null until the first getDatabase call; close() resets it so the next call opens the database
     * again.
     */
    private var dbHelper: SQLiteOpenHelper? = null

    fun close() {
        dbHelper?.close()
        dbHelper = null
    }

    fun clear(context: Context) {
        val db = getDatabase(context) ?: return
        db.delete(TABLE_EVENTS, null, null)
    }

    /**
     * Returns the number of deleted rows. Example: now is 1,000,000,000, so the cutoff is
     * 913,600,000, and every row stamped below that is removed.
     */
    fun clearExpired(context: Context): Int {
        val db = getDatabase(context) ?: return 0
        return db.delete(TABLE_EVENTS, "$COLUMN_TIMESTAMP < ?", arrayOf((System.currentTimeMillis() - MAX_LIFECYCLE_MS).toString()))
    }

    /**
     * Example: with 205 rows, toDelete is 5. The query reads the five oldest timestamps in
     * ascending order, moveToLast picks the fifth oldest, and every row stamped at or before it is
     * deleted. Rows that share that timestamp also go, so more than toDelete rows can be removed.
     */
    fun clearOverflowed(context: Context): Int {
        val size = getEventsCount(context)
        val toDelete = size - MAX_RECORDS_COUNT
        if (toDelete > 0) {
            // This query overload has no limit parameter, so LIMIT is appended to the ORDER BY
            // text. toDelete is an Int, so the text stays numeric.
            getDatabase(context)?.query(TABLE_EVENTS, arrayOf(COLUMN_TIMESTAMP), null, null, null, null, "$COLUMN_TIMESTAMP LIMIT $toDelete")?.use { cursor ->
                if (cursor.moveToLast()) {
                    val timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP))
                    return getDatabase(context)?.delete(TABLE_EVENTS, "$COLUMN_TIMESTAMP <= ?", arrayOf("$timestamp")) ?: 0
                }
            }
        }
        return 0
    }

    /**
     * If decryption returns null, the row is kept with an empty JSONObject. A row that throws is
     * logged and skipped, which can make the list shorter than the table while the row stays
     * stored. The Long is the _id that deleteEvent expects.
     */
    fun getEvents(context: Context): List<Pair<Long, JSONObject>> {
        val events = ArrayList<Pair<Long, JSONObject>>()
        getDatabase(context)?.query(TABLE_EVENTS, arrayOf("_id", COLUMN_EVENT_INFO), null, null, null, null, COLUMN_TIMESTAMP)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val aesKey = SecurityUtil.getDefaultAESKey(context)
                do {
                    try {
                        val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                        val info = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT_INFO))
                        val eventInfo = SecurityUtil.decryptAES(info, aesKey)?.let {
                            JSONObject(it)
                        } ?: JSONObject()
                        events.add(Pair(id, eventInfo))
                    } catch (e: Throwable) {
                        MinevelLogger.Loggers.d(e, "parse event failed")
                    }
                } while (cursor.moveToNext())
            }
        }
        return events
    }

    /**
     * Loads a cursor over every _id just to read its count; the ordering has no effect on the
     * result.
     */
    fun getEventsCount(context: Context): Int {
        return getDatabase(context)?.query(TABLE_EVENTS, arrayOf("_id"), null, null, null, null, COLUMN_TIMESTAMP)?.use { cursor ->
            cursor.count
        } ?: 0
    }

    /**
     * Returns the new row id, or -1 on insert failure or when the database is unavailable. The
     * current time is stored as the timestamp, which drives ordering, expiry and overflow
     * trimming.
     */
    fun addEvent(context: Context, event: JSONObject): Long {
        val db = getDatabase(context) ?: return -1
        val values = ContentValues().apply {
            put(COLUMN_TIMESTAMP, System.currentTimeMillis())
            put(COLUMN_EVENT_INFO, SecurityUtil.encryptAES(event.toString(), SecurityUtil.getDefaultAESKey(context)))
        }
        return db.insert(TABLE_EVENTS, null, values)
    }

    fun deleteEvent(context: Context, eventId: Long): Int {
        return getDatabase(context)?.delete(TABLE_EVENTS, "_id = ?", arrayOf("$eventId")) ?: 0
    }

    /**
     * The helper is assigned before writableDatabase is first read. If that read throws, the error
     * is logged, null is returned, and the next call retries through the cached helper.
     */
    private fun getDatabase(context: Context): SQLiteDatabase? {
        try {
            dbHelper?.let {
                return it.writableDatabase
            }
            val dbContext = SecurityUtil.getDatabaseContext(context, DATABASE_NAME, DATABASE_VERSION)
            dbHelper = object : SQLiteOpenHelper(dbContext, DATABASE_NAME, null, DATABASE_VERSION) {
                override fun onCreate(db: SQLiteDatabase?) {
                    try {
                        MinevelLogger.Loggers.d("onCreate: %s, %d", DATABASE_NAME, DATABASE_VERSION)
                        // Creation errors are logged and not rethrown.
                        db?.execSQL(SQL_CREATE_EVENTS_TABLE)
                    } catch (e: Throwable) {
                        MinevelLogger.Loggers.d(e, "create events table failed")
                    }
                }

                // There is no migration: the table is dropped and recreated empty, so any stored
                // events are lost.
                override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
                    MinevelLogger.Loggers.d("onUpgrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)
                    try {
                        db?.execSQL(SQL_DROP_EVENTS_TABLE)
                    } catch (e: Throwable) {
                        MinevelLogger.Loggers.d(e, "drop database failed: %s", DATABASE_NAME)
                    }
                    onCreate(db)
                }

                // SQLiteOpenHelper's default onDowngrade throws; this override rebuilds the empty
                // table instead, the same way onUpgrade does.
                override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
                    MinevelLogger.Loggers.d("onDowngrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)
                    try {
                        db?.execSQL(SQL_DROP_EVENTS_TABLE)
                    } catch (e: Throwable) {
                        MinevelLogger.Loggers.d(e, "drop event table failed")
                    }
                    onCreate(db)
                }
            }
            return dbHelper?.writableDatabase
        } catch (e: Throwable) {
            MinevelLogger.Loggers.d(e, "open database failed")
            return null
        }
    }

    /**
     * Works like addEvent, except the caller supplies the timestamp that ordering, clearExpired
     * and clearOverflowed rely on.
     */
    internal fun addEventWithTimestamp(context: Context, event: JSONObject, timestamp: Long): Long {
        val db = getDatabase(context) ?: return -1
        val values = ContentValues().apply {
            put(COLUMN_TIMESTAMP, timestamp)
            put(COLUMN_EVENT_INFO, SecurityUtil.encryptAES(event.toString(), SecurityUtil.getDefaultAESKey(context)))
        }
        return db.insert(TABLE_EVENTS, null, values)
    }
}
