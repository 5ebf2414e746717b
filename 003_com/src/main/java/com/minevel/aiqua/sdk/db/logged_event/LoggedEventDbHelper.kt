package com.minevel.aiqua.sdk.db.logged_event

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.minevel.common.MinevelLogger
import com.minevel.common.security.SecurityUtil

// Database information
private const val DATABASE_VERSION = 2
private const val DATABASE_NAME = "minevel_logged_event.db"

/**
 * Handler the database creating.
 */
class LoggedEventDbHelper(context: Context) : SQLiteOpenHelper(
    SecurityUtil.getDatabaseContext(context, DATABASE_NAME, DATABASE_VERSION),
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * SQLite onCreate callback
     *
     * @param db database object
     */
    override fun onCreate(db: SQLiteDatabase) {
        // The table must exist before the index that refers to it.
        db.execSQL(SQL_CREATE_LOGGED_EVENTS_TABLE)
        db.execSQL(SQL_CREATE_LOGGED_EVENTS_INDEX)
    }

    /**
     * SQLite onUpgrade callback
     *
     * @param db database object
     * @param oldVersion old database version
     * @param newVersion new database version
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        MinevelLogger.Loggers.d("onUpgrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)
        // Any version change discards stored events instead of migrating them.
        rebuild(db)
    }

    /**
     * SQLite onDowngrade callback
     *
     * @param db database object
     * @param oldVersion old database version
     * @param newVersion new database version
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        MinevelLogger.Loggers.d("onDowngrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)
        // Without this override, the platform's default downgrade throws and the database cannot
        // be opened.
        rebuild(db)
    }

    /**
     * Rebuild database
     *
     * @param db database object
     */
    fun rebuild(db: SQLiteDatabase) {
        try {
            // Dropping the table also drops its timestamp index.
            db.execSQL(SQL_DROP_LOGGED_EVENTS_TABLE)
        } catch (t: Throwable) {
            MinevelLogger.Loggers.d(t, "drop database failed: %s", DATABASE_NAME)
        }
        // If the drop failed and the table still exists, this throws, because CREATE TABLE has no
        // IF NOT EXISTS.
        this.onCreate(db)
    }

}
