/*
 * Keeps events in a local SQLite table, each row holding an insertion timestamp and the event JSON
 * stored as text encrypted with the default AES key from SecurityUtil. Each read or write goes
 * through openDatabase, which builds EventDbHelper on first use and reuses it until close clears
 * it. insertEvent encrypts and stores, loadEvents decrypts rows oldest first into id/JSON pairs,
 * and deleteEvent removes one row by an id loadEvents returned. deleteExpiredEvents and
 * trimOldEvents bound the table by age (one day) and by size (200 rows). When the database cannot
 * be opened, methods return 0, -1 or an empty list instead of throwing.
 */
package com.minevel.internal.rmn

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

import com.minevel.common.MinevelLogger
import com.minevel.common.security.SecurityUtil

import org.json.JSONObject

internal class EventDatabase {
    /**
     * Cached helper shared by every method; null until the first successful open, and null again
     * after close.
     */
    private var dbHelper: SQLiteOpenHelper? = null

    /**
     * Returns the writable database from the cached helper, or builds the helper on the context
     * from SecurityUtil.getDatabaseContext and caches it. Any Throwable is logged and turned into
     * null, which each caller maps to its own empty result.
     */
    private fun openDatabase(context: Context): SQLiteDatabase? {
        try {
            dbHelper?.let { return it.writableDatabase }
            val dbContext = SecurityUtil.getDatabaseContext(context, DATABASE_NAME, DATABASE_VERSION)
            return EventDbHelper(dbContext).also { dbHelper = it }.writableDatabase
        } catch (e: Throwable) {
            MinevelLogger.d(e, "open database failed")
        }
        return null
    }

    /**
     * Closing drops the helper, so the next call reopens the database from scratch.
     */
    fun close() {
        dbHelper?.close()
        dbHelper = null
    }

    fun deleteAllEvents(context: Context) {
        openDatabase(context)?.delete(EVENTS_TABLE_NAME, null, null)
    }

    fun deleteExpiredEvents(context: Context): Int {
        // Rows older than one day are removed; e.g. at now = 100,000,000 ms the threshold is
        // 13,600,000, and only timestamps strictly below it are deleted.
        val threshold = System.currentTimeMillis() - DEFAULT_EVENT_EXPIRED_DURATION
        return openDatabase(context)?.delete(
            EVENTS_TABLE_NAME,
            "$EVENT_TIMESTAMP < ?",
            arrayOf(threshold.toString())
        ) ?: 0
    }

    /**
     * With 230 rows, deleteAmount is 30: the 30 oldest timestamps are read, and the 30th becomes
     * the cut-off for an inclusive delete. Rows sharing that timestamp also go, so more than 30
     * may be removed. Returns 0 when at or under the limit or when the database is unavailable.
     */
    fun trimOldEvents(context: Context): Int {
        val deleteAmount = countEvents(context) - DEFAULT_EVENT_MAX_AMOUNT
        if (deleteAmount > 0) {
            // LIMIT is appended to the order-by clause because this seven-argument query overload
            // has no limit parameter.
            openDatabase(context)?.query(
                EVENTS_TABLE_NAME,
                arrayOf(EVENT_TIMESTAMP),
                null,
                null,
                null,
                null,
                "$EVENT_TIMESTAMP LIMIT $deleteAmount"
            )?.use { cursor ->
                if (cursor.moveToLast()) {
                    val threshold =
                        cursor.getLong(cursor.getColumnIndexOrThrow(EVENT_TIMESTAMP))
                    return openDatabase(context)?.delete(
                        EVENTS_TABLE_NAME,
                        "$EVENT_TIMESTAMP <= ?",
                        arrayOf(threshold.toString())
                    ) ?: 0
                }
            }
        }
        return 0
    }

    /**
     * Returns (row id, event JSON) pairs ordered by timestamp, oldest first.
     */
    fun loadEvents(context: Context): List<Pair<Long, JSONObject>> {
        val list = mutableListOf<Pair<Long, JSONObject>>()
        openDatabase(context)?.query(
            EVENTS_TABLE_NAME,
            arrayOf(EVENT_ID, EVENT_INFO),
            null,
            null,
            null,
            null,
            EVENT_TIMESTAMP
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // The key is fetched once and reused for every row.
                val key = SecurityUtil.getDefaultAESKey(context)
                do {
                    try {
                        val id = cursor.getLong(cursor.getColumnIndexOrThrow(EVENT_ID))
                        val rawInfo = cursor.getString(cursor.getColumnIndexOrThrow(EVENT_INFO))
                        // A row whose decryption returns null yields an empty JSONObject, while a
                        // row that throws is logged and left out, so the list can be shorter than
                        // the table.
                        val info = SecurityUtil.decryptAES(rawInfo, key)?.let { str ->
                            JSONObject(str)
                        } ?: JSONObject()
                        list.add(Pair(id, info))
                    } catch (e: Throwable) {
                        MinevelLogger.d(e, "parse event failed")
                    }
                } while (cursor.moveToNext())
            }
        }

        return list
    }

    /**
     * The count comes from the cursor size over all rows; 0 when the database cannot be opened.
     */
    fun countEvents(context: Context): Int {
        val cursor = openDatabase(context)?.query(
            EVENTS_TABLE_NAME,
            arrayOf(EVENT_ID),
            null,
            null,
            null,
            null,
            EVENT_TIMESTAMP
        )
        cursor?.use {
            return it.count
        }
        return 0
    }

    /**
     * Stamps the row with the current time, which is the column that expiry, trimming and load
     * order use, and stores the encrypted JSON text. Returns the new row id, or -1 if the database
     * cannot be opened or the insert fails.
     */
    fun insertEvent(context: Context, eventInfo: JSONObject): Long {
        return openDatabase(context)?.run {
            val row = ContentValues()
            row.put(EVENT_TIMESTAMP, System.currentTimeMillis())
            row.put(
                EVENT_INFO, SecurityUtil.encryptAES(
                    eventInfo.toString(),
                    SecurityUtil.getDefaultAESKey(context)
                )
            )
            insert(EVENTS_TABLE_NAME, null, row)
        } ?: -1
    }

    /**
     * Returns the number of rows removed: 1 for an existing id and 0 otherwise, since the id is
     * the primary key.
     */
    fun deleteEvent(context: Context, eventId: Long): Int {
        return openDatabase(context)?.delete(
            EVENTS_TABLE_NAME, "$EVENT_ID = ?",
            arrayOf(eventId.toString())
        ) ?: 0
    }

    private class EventDbHelper(context: Context) : SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {
        override fun onCreate(db: SQLiteDatabase?) {
            try {
                MinevelLogger.d(
                    "onCreate: %s, %d",
                    DATABASE_NAME,
                    DATABASE_VERSION
                )
                // A failure here is logged rather than thrown.
                db?.execSQL(getCreateTableSql())
            } catch (e: Throwable) {
                MinevelLogger.d(e, "create events table failed")
            }
        }

        /**
         * An upgrade and a downgrade both take the same drop-and-recreate path, with onCreate
         * called directly to rebuild the table.
         */
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            MinevelLogger.d(
                "onUpgrade [%s]: %d -> %d",
                DATABASE_NAME,
                oldVersion,
                newVersion
            )
            // will clean all data if version upgrade
            try {
                db?.execSQL("DROP TABLE IF EXISTS $EVENTS_TABLE_NAME")
            } catch (e: Throwable) {
                MinevelLogger.d(e, "drop database failed: %s", DATABASE_NAME)
            }
            onCreate(db)
        }

        /**
         * Overriding this replaces SQLiteOpenHelper's default exception on downgrade with a table
         * rebuild.
         */
        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            MinevelLogger.d(
                "onDowngrade [%s]: %d -> %d",
                DATABASE_NAME,
                oldVersion,
                newVersion
            )
            // will clean all data if version downgrade
            try {
                db?.execSQL("DROP TABLE IF EXISTS $EVENTS_TABLE_NAME")
            } catch (e: Throwable) {
                MinevelLogger.d(e, "drop event table failed")
            }
            onCreate(db)
        }
    }

    companion object {
        private const val DEFAULT_EVENT_MAX_AMOUNT = 200
        /**
         * 86,400,000 ms fits in an Int, and it is widened to Long when subtracted from
         * currentTimeMillis.
         */
        private const val DEFAULT_EVENT_EXPIRED_DURATION = 24 * 60 * 60 * 1000 // 24 hours
        private const val DATABASE_VERSION = 2

        private const val DATABASE_NAME: String = "minevel_rmn_events.db"
        private const val EVENT_ID = BaseColumns._ID
        private const val EVENTS_TABLE_NAME = "events"
        private const val EVENT_TIMESTAMP = "timestamp"
        private const val EVENT_INFO = "eventInfo"

        /**
         * INTEGER PRIMARY KEY makes the id the SQLite rowid, which is the value insert returns.
         */
        private val createTableSql: String = """
        CREATE TABLE $EVENTS_TABLE_NAME (
            $EVENT_ID INTEGER PRIMARY KEY,
            $EVENT_TIMESTAMP INTEGER NOT NULL,
            $EVENT_INFO TEXT
        )
    """.trimIndent()

        @JvmStatic
        fun getCreateTableSql(): String {
            return createTableSql
        }
    }
}
