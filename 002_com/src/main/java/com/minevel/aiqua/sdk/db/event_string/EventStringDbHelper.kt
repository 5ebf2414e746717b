/*
 * Opens and versions the SQLite database of event strings, which holds a single table of text
 * rows, each stamped with a timestamp and indexed on that timestamp. Any schema version change, up
 * or down, discards every stored row by dropping and recreating the table instead of migrating it.
 */
package com.minevel.aiqua.sdk.db.event_string

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil.Companion.getDatabaseContext

class EventStringDbHelper(context: Context) :
    SQLiteOpenHelper(getDatabaseContext(context, DATABASE_NAME, DATABASE_VERSION), DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        private const val DATABASE_NAME = "minevel_event_string"
        private const val DATABASE_VERSION = 2
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
    CREATE TABLE minevel_event_string (
        _id INTEGER PRIMARY KEY,
        event_string TEXT NOT NULL,
        timestamp INTEGER NOT NULL
    )
"""
        )
        // The timestamp index serves lookups and ordering by time; IF NOT EXISTS keeps a repeated
        // onCreate from failing on an index that is already there.
        db.execSQL(
            """
    CREATE INDEX IF NOT EXISTS idx_timestamp
    ON minevel_event_string (timestamp)
"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Loggers.d("onUpgrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)
        // Upgrades keep no data: every stored event string is lost when DATABASE_VERSION rises,
        // for example from 1 to 2.
        dropAndCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Loggers.d("onDowngrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)
        dropAndCreate(db)
    }

    fun dropAndCreate(db: SQLiteDatabase) {
        try {
            // The database and its only table share the name "minevel_event_string", so the
            // database name works as the table name here; dropping the table also drops
            // idx_timestamp.
            db.execSQL("DROP TABLE IF EXISTS $DATABASE_NAME")
        } catch (err: Throwable) {
            Loggers.d(err, "drop database failed: %s", DATABASE_NAME)
        }
        // onCreate runs even when the drop failed and was only logged, and in that case CREATE
        // TABLE, which has no IF NOT EXISTS, throws to the caller.
        onCreate(db)
    }
}
