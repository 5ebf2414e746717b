/*
 * Opens the event table's SQLite database through a context supplied by SecurityUtil; the database
 * file name equals the table name. On creation it runs the statements for the table and its
 * timestamp index. Both upgrade and downgrade discard the old table and rebuild it, so any change
 * to DATABASE_VERSION erases all stored events. The adapter also calls rebuild when it meets
 * corruption.
 */
package com.minevel.aiqua.sdk.db.event_string

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil

private const val DATABASE_NAME = EventStringContract.TABLE_NAME
private const val DATABASE_VERSION = 2

class EventStringDbHelper(context: Context) :
    SQLiteOpenHelper(
        SecurityUtil.getDatabaseContext(context, DATABASE_NAME, DATABASE_VERSION),
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_EVENT_STRING_TABLE)
        db.execSQL(SQL_CREATE_EVENT_STRING_INDEX)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Loggers.d("onUpgrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)
        rebuild(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Loggers.d("onDowngrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)
        rebuild(db)
    }

    /**
     * A failed drop is logged, and onCreate runs anyway.
     */
    fun rebuild(db: SQLiteDatabase) {
        try {
            db.execSQL(SQL_DROP_EVENT_STRING_TABLE)
        } catch (ex: Throwable) {
            Loggers.d(ex, "drop database failed: %s", DATABASE_NAME)
        }
        onCreate(db)
    }
}
