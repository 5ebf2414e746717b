/*
 * Keeps a local SQLite database that holds one event table, indexed by timestamp. Any change of
 * schema version, up or down, drops the table and rebuilds it through onCreate, so every stored
 * row is lost and no migration is done.
 */
package com.minevel.aiqua.sdk.db.logged_event

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil

/**
 * The same file name and version 2 go both to SecurityUtil.getDatabaseContext and to the helper;
 * raising or lowering that number makes existing installs run onUpgrade or onDowngrade.
 */
class EventDatabaseHelper(context: Context) :
    SQLiteOpenHelper(
        SecurityUtil.getDatabaseContext(
            context,
            "minevel_logged_event.db",
            2
        ), "minevel_logged_event.db", null, 2
    ) {
    override fun onCreate(db: SQLiteDatabase) {
        val createTableQuery = """
    CREATE TABLE minevel_logged_event (
        _id INTEGER PRIMARY KEY,
        name TEXT NOT NULL,
        timestamp INTEGER NOT NULL,
        parameters TEXT
    )
"""
        // The timestamp index serves the range deletes and the newest-first queries. SQLite drops
        // an index together with its table, so the rebuild in dropAndRecreate creates it again.
        val createIndexQuery = """
    CREATE INDEX IF NOT EXISTS idx_timestamp
    ON minevel_logged_event (timestamp)
"""
        db.run {
            execSQL(createTableQuery)
            execSQL(createIndexQuery)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Loggers.d("onUpgrade [%s]: %d -> %d", "minevel_logged_event.db", oldVersion, newVersion)
        dropAndRecreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Loggers.d("onDowngrade [%s]: %d -> %d", "minevel_logged_event.db", oldVersion, newVersion)
        dropAndRecreate(db)
    }

    fun dropAndRecreate(db: SQLiteDatabase) {
        try {
            db.execSQL("DROP TABLE IF EXISTS minevel_logged_event")
        } catch (e: Throwable) {
            Loggers.d(e, "drop database failed: %s", "minevel_logged_event.db")
        }
        // This runs even when the drop failed. If the table still exists, the plain CREATE TABLE
        // in onCreate throws to the caller.
        onCreate(db)
    }
}
