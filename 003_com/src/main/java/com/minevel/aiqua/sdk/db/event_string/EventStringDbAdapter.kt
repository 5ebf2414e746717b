/*
 * Stores JSON events as AES-encrypted strings with a timestamp in a local SQLite table, and reads
 * them back decrypted, oldest first. All callers share one adapter, and open() must run before the
 * other calls because they dereference the database with !!. Each operation catches every
 * throwable, logs it and returns a neutral value (0, -1 or empty). onError rebuilds the table when
 * the failure is a corruption exception, and that drops all stored rows. Deletion decrypts the
 * stored rows, matches them against plain strings, removes the matching ciphertexts in one
 * transaction and reports each removed event to a callback.
 */
package com.minevel.aiqua.sdk.db.event_string

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil

import org.json.JSONObject

/**
 * The constructor is private, so the instance comes from getInstance and all callers share one
 * helper and one database handle.
 */
class EventStringDbAdapter private constructor(private val context: Context) {
    private var dbHelper = EventStringDbHelper(context)
    /**
     * Null until open() runs, and null again after close().
     */
    private var db: SQLiteDatabase? = null

    fun open() = apply {
        db = dbHelper.writableDatabase
    }

    fun close() {
        dbHelper.close()
        db = null
    }

    /**
     * Counts every row in the table with no MAX_ROW_COUNT cap, and gives 0 on any failure.
     */
    val rowCount: Int
        get() {
            try {
                return DatabaseUtils.queryNumEntries(db, EventStringContract.TABLE_NAME).toInt()
            } catch (e: Throwable) {
                Loggers.d(e, "get row count failed")
                onError(e)
            }
            return 0
        }

    /**
     * The event's JSON text is encrypted with the default key before the insert, so the column
     * never holds plaintext. Returns the new row id, or -1 if the insert fails or open() was not
     * called.
     */
    fun create(event: JSONObject, timeStamp: Long): Long {
        val values = ContentValues().apply {
            put(
                EventStringContract.COLUMN_NAME_EVENT_STRING,
                SecurityUtil.encryptAES(
                    event.toString(),
                    SecurityUtil.getDefaultAESKey(context)
                )
            )
            put(EventStringContract.COLUMN_NAME_TIMESTAMP, timeStamp)
        }
        try {
            return db!!.insert(EventStringContract.TABLE_NAME, null, values)
        } catch (e: Throwable) {
            Loggers.d(e, "create event failed")
            onError(e)
        }
        return -1
    }

    /**
     * Holds the decrypted events of at most MAX_ROW_COUNT + 1 oldest rows. With 150 rows stored,
     * the 101 lowest timestamps come back in ascending order. It is empty if the query fails.
     */
    val all: Array<String>
        get() = getAllCursor()?.let { cursor ->
            eventStringsFromCursor(cursor)
        } ?: run {
            emptyArray()
        }

    /**
     * Returns the number of rows removed, or 0 on failure.
     */
    fun deleteAll(): Int {
        try {
            return db!!.delete(
                EventStringContract.TABLE_NAME,
                null,
                null
            )
        } catch (e: Throwable) {
            Loggers.d(e, "delete all events failed")
            onError(e)
            return 0
        }
    }

    /**
     * Returns how many delete statements removed at least one row. Only the rows that getAllCursor
     * sees, the oldest MAX_ROW_COUNT + 1, can be removed.
     */
    fun delete(events: List<String>, callback: EventDeletedCallback? = null): Int {
        var deleteCount = 0
        try {
            val toBeDeletedEvents = mutableListOf<String>()
            // This list runs parallel to toBeDeletedEvents, so the same index names the same row
            // in both.
            val toBeDeletedEventObjects = mutableListOf<JSONObject>()
            val key = SecurityUtil.getDefaultAESKey(context)
            // Rows are matched on decrypted text, but the stored ciphertext is kept because the
            // SQL delete compares against the column's stored value. A row whose decryption gives
            // null is skipped.
            getAllCursor()?.use {
                while (it.moveToNext()) {
                    val eventString =
                        it.getString(it.getColumnIndexOrThrow(EventStringContract.COLUMN_NAME_EVENT_STRING))
                    SecurityUtil.decryptAES(eventString, key)?.let { decryptEventString ->
                        if (events.contains(decryptEventString)) {
                            toBeDeletedEvents.add(eventString)
                            toBeDeletedEventObjects.add(JSONObject(decryptEventString))
                        }
                    }
                }
            }

            if (toBeDeletedEvents.isNotEmpty()) {
                db!!.beginTransaction()
                try {
                    val successDeletedObjects = mutableListOf<JSONObject>()
                    toBeDeletedEvents.forEachIndexed { index, toBeDeletedEvent ->
                        try {
                            // If two rows hold the same stored string, the first delete removes
                            // both. The later delete then matches nothing, so its event is neither
                            // counted nor reported.
                            val count = db!!.delete(
                                EventStringContract.TABLE_NAME,
                                SQL_SELECT_EVENT_STRING,
                                arrayOf(toBeDeletedEvent)
                            )
                            if (count > 0) {
                                successDeletedObjects.add(toBeDeletedEventObjects[index])
                                deleteCount++
                            }
                        } catch (e: Throwable) {
                            // A failure on one event is logged and the loop continues with the
                            // rest.
                            Loggers.d(e, "delete event failed: %d", index)
                        }
                    }

                    // If no delete succeeded, the transaction ends unmarked and is rolled back.
                    // The callbacks run after success is marked but before endTransaction commits.
                    if (deleteCount > 0) {
                        db!!.setTransactionSuccessful()
                        successDeletedObjects.forEach {
                            callback?.onEventDeleted(it)
                        }
                    }
                } finally {
                    db!!.endTransaction()
                }
            }
        } catch (e: Throwable) {
            Loggers.d(e, "delete events failed")
            onError(e)
        }
        return deleteCount
    }

    /**
     * The cursor is returned open, and callers close it through use.
     */
    @SuppressLint("Recycle")
    private fun getAllCursor(): Cursor? {
        try {
            return db!!.query(
                EventStringContract.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                SQL_SELECT_EVENT_STRING_ORDER_BY,
                (MAX_ROW_COUNT + 1).toString() // one row beyond the max row count
            )
        } catch (e: Throwable) {
            Loggers.d(e, "get all events failed")
            onError(e)
        }
        return null
    }

    private fun eventStringsFromCursor(cursor: Cursor): Array<String> {
        try {
            return cursor.use {
                val list = mutableListOf<String>()
                val key = SecurityUtil.getDefaultAESKey(context)
                while (it.moveToNext()) {
                    SecurityUtil.decryptAES(
                        it.getString(it.getColumnIndexOrThrow(EventStringContract.COLUMN_NAME_EVENT_STRING)),
                        key
                    )?.let { eventString ->
                        list.add(eventString)
                    }
                }
                list.toTypedArray()
            }
        } catch (e: Throwable) {
            Loggers.d(e, "get events from cursor failed")
            onError(e)
        }
        return emptyArray()
    }

    /**
     * Only a corruption exception triggers a rebuild, which drops and recreates the table and
     * loses every stored event. A failed rebuild is only logged.
     */
    private fun onError(e: Throwable) {
        if (e is SQLiteDatabaseCorruptException) {
            db?.let { database ->
                try {
                    Loggers.d("trying to rebuild database")
                    dbHelper.rebuild(database)
                } catch (ex: Throwable) {
                    Loggers.e(ex, "database rebuild failed")
                }
            }
        }
    }

    fun interface EventDeletedCallback {
        fun onEventDeleted(event: JSONObject)
    }

    companion object {
        /**
         * Reads return at most this value plus one row.
         */
        const val MAX_ROW_COUNT = 100

        private var sharedInstance: EventStringDbAdapter? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): EventStringDbAdapter {
            // The first instance created is kept, and later calls ignore their context argument.
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: EventStringDbAdapter(context).also {
                    sharedInstance = it
                }
            }
        }
    }
}
