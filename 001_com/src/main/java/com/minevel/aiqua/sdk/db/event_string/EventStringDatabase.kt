/*
 * Keeps tracked events as AES-encrypted JSON strings in a single SQLite table and reads them back
 * oldest first. The shared instance from getInstance must be opened with open() before use.
 * Inserts encrypt with the default key, while reads and deletions decrypt rows and compare the
 * plain text. Each operation catches its own errors, logs them and returns a fallback result,
 * passing the error to handleDbError, which rebuilds the table only on corruption.
 */
package com.minevel.aiqua.sdk.db.event_string

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil

import org.json.JSONObject

internal class EventStringDatabase private constructor(private val context: Context) {

    interface EventDeleteListener {
        fun onEventDeleted(event: JSONObject)
    }

    private val dbHelper = EventStringDbHelper(context)
    /**
     * Null until open(); the non-null assertions below then throw, and their catch blocks return
     * the fallback value.
     */
    private var database: SQLiteDatabase? = null

    fun open(): EventStringDatabase {
        database = dbHelper.writableDatabase
        return this
    }

    private fun queryAllEvents(): Cursor? {
        return try {
            // Returns at most 101 rows, oldest first, so reads and deletes only see that slice of
            // the stored events.
            database!!.query(
                    "minevel_event_string", null, null, null, null, null,
                    "timestamp ASC", "101")
        } catch (t: Throwable) {
            Loggers.d(t, "get all events failed")
            handleDbError(t)
            null
        }
    }

    private fun readEvents(cursor: Cursor): Array<String> {
        return try {
            // use closes the cursor on both success and failure.
            cursor.use {
                val eventList = ArrayList<String>()
                val key = SecurityUtil.getDefaultAESKey(context)

                while (cursor.moveToNext()) {
                    val str = cursor.getString(cursor.getColumnIndexOrThrow("event_string"))
                    val eventString = SecurityUtil.decryptAES(str, key)
                    // Rows that fail to decrypt are skipped rather than ending the read.
                    if (eventString != null) {
                        eventList.add(eventString)
                    }
                }

                eventList.toTypedArray()
            }
        } catch (t: Throwable) {
            Loggers.d(t, "get events from cursor failed")
            handleDbError(t)
            arrayOf()
        }
    }

    private fun handleDbError(t: Throwable) {
        val db = database
        // Only corruption on an open database triggers a rebuild, which drops the table and so
        // discards every stored event; other errors are only logged by the caller.
        if (t is SQLiteDatabaseCorruptException && db != null) {
            try {
                // try to rebuild the database
                Loggers.d("trying to rebuild database")
                dbHelper.recreateDatabase(db)
            } catch (t2: Throwable) {
                Loggers.e(t2, "database rebuild failed")
            }
        }
    }

    fun insertEvent(event: JSONObject, timeStamp: Long): Long {
        val values = ContentValues().apply {
            put("event_string", SecurityUtil.encryptAES(event.toString(), SecurityUtil.getDefaultAESKey(context)))
            put("timestamp", timeStamp)
        }

        return try {
            // Returns the new row id, or -1 on failure.
            database!!.insert("minevel_event_string", null, values)
        } catch (t: Throwable) {
            Loggers.d(t, "create event failed")
            handleDbError(t)
            -1
        }
    }

    fun getAllEvents(): Array<String> {
        val cursor = queryAllEvents()
        return if (cursor == null) {
            arrayOf()
        } else {
            readEvents(cursor)
        }
    }

    fun deleteAllEvents(): Int {
        return try {
            database!!.delete("minevel_event_string", null, null)
        } catch (t: Throwable) {
            Loggers.d(t, "delete all events failed")
            handleDbError(t)
            0
        }
    }

    // Stored rows are matched by their decrypted content and deleted in one transaction
    fun deleteEvents(events: List<String>, listener: EventDeleteListener?): Int {
        var deleteCount = 0
        // deleteItems keeps the stored ciphertext to delete by, and decodedItems keeps the parsed
        // JSON at the same index, so a successful delete of item i reports decodedItems[i].
        val deleteItems = ArrayList<String>()
        val decodedItems = ArrayList<JSONObject>()
        val deleteEvents = ArrayList<JSONObject>()

        var error: Throwable? = null
        try {
            val key = SecurityUtil.getDefaultAESKey(context)

            queryAllEvents()?.use { cursor ->
                while (cursor.moveToNext()) {
                    val str = cursor.getString(cursor.getColumnIndexOrThrow("event_string"))
                    val eventString = SecurityUtil.decryptAES(str, key)
                    if (eventString != null) {
                        // Matching compares decrypted text exactly, so an event outside the 101
                        // oldest rows is never found.
                        if (events.contains(eventString)) {
                            deleteItems.add(str)
                            decodedItems.add(JSONObject(eventString))
                        }
                    }
                }
            }

            if (deleteItems.isEmpty()) {
                // With no match, this returns 0 without opening a transaction, which also covers a
                // failed query.
                return deleteCount
            }

            database!!.beginTransaction()
        } catch (e: Throwable) {
            error = e
        }

        if (error == null) {
            try {
                deleteItems.forEachIndexed { i, item ->
                    try {
                        // Deletes by the encrypted value as stored; a failure here is logged and
                        // skips only this item.
                        if (database!!.delete("minevel_event_string", "event_string == ?", arrayOf(item)) > 0) {
                            deleteEvents.add(decodedItems[i])
                            deleteCount += 1
                        }
                    } catch (t2: Throwable) {
                        Loggers.d(t2, "delete event failed: %d", i)
                    }
                }

                // With nothing deleted, the transaction is not marked successful and
                // endTransaction rolls it back; listeners run before the transaction ends.
                if (deleteCount > 0) {
                    database!!.setTransactionSuccessful()
                    listener?.let { listener ->
                        deleteEvents.forEach { event ->
                            listener.onEventDeleted(event)
                        }
                    }
                }
            } catch (e: Throwable) {
                error = e
            } finally {
                try {
                    // Runs whenever beginTransaction succeeded; an error here replaces any earlier
                    // one.
                    database!!.endTransaction()
                } catch (e: Throwable) {
                    error = e
                }
            }
        }

        error?.let { err ->
            Loggers.d(err, "delete events failed")
            handleDbError(err)
        }

        // For example, with three requested events of which two are found and deleted, this
        // returns 2 and calls the listener twice.
        return deleteCount
    }

    fun getRowCount(): Int {
        return try {
            // Counts every row, without the 101-row cap of queryAllEvents.
            DatabaseUtils.queryNumEntries(database, "minevel_event_string").toInt()
        } catch (t: Throwable) {
            Loggers.d(t, "get row count failed")
            handleDbError(t)
            0
        }
    }

    companion object {

        private var instance: EventStringDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): EventStringDatabase {
            // A double-checked lookup inside a method that is also @Synchronized; the first
            // caller's context is the one kept, and later callers' contexts are ignored.
            var result = instance
            if (result == null) {
                synchronized(this) {
                    result = instance
                    if (result == null) {
                        result = EventStringDatabase(context)
                        instance = result
                    }
                }
            }
            return result!!
        }
    }
}
