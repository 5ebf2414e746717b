/*
 * Opens the event string database at schema version 2, through a context obtained from
 * SecurityUtil. It defines a single table of event text and timestamps, plus an index on the
 * timestamp. Any version change, in either direction, drops and recreates the table, so stored
 * events do not survive it.
 */
package com.minevel.aiqua.sdk.db.event_string

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil

internal class EventStringDbHelper(context: Context):
    SQLiteOpenHelper(SecurityUtil.getDatabaseContext(context, "minevel_event_string", 2), "minevel_event_string", null, 2) {

    override fun onCreate(db: SQLiteDatabase) {
        val createDbQuery = """
    CREATE TABLE minevel_event_string (
        _id INTEGER PRIMARY KEY,
        event_string TEXT NOT NULL,
        timestamp INTEGER NOT NULL
    )
"""
        db.execSQL(createDbQuery)

        // Backs the timestamp ordering used when events are read.
        val createIndexQuery = """
    CREATE INDEX IF NOT EXISTS idx_timestamp
    ON minevel_event_string (timestamp)
"""
        db.execSQL(createIndexQuery)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Loggers.d("onUpgrade [%s]: %d -> %d", "minevel_event_string", oldVersion, newVersion)
        recreateDatabase(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Loggers.d("onDowngrade [%s]: %d -> %d", "minevel_event_string", oldVersion, newVersion)
        recreateDatabase(db)
    }

    fun recreateDatabase(db: SQLiteDatabase) {
        try {
            // A failed drop is only logged; onCreate still runs to rebuild the schema.
            db.execSQL("DROP TABLE IF EXISTS minevel_event_string")
        } catch (t: Throwable) {
            Loggers.d(t, "drop database failed: %s", "minevel_event_string")
        }
        onCreate(db)
    }
}
