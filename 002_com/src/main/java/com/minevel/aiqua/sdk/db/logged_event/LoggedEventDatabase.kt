/*
 * Keeps logged events in one SQLite table, indexed by timestamp, and builds that table from
 * EventTableSql's shared schema. An upgrade from below version 3 to 3 or above copies the rows
 * into a temp table inside one transaction. Each old row's name and parameters are read (decrypted
 * when the old version is 2), wrapped into a JSON payload, encrypted and inserted. The old table
 * is then dropped and the temp table renamed. Any other upgrade, every downgrade and a failed
 * migration fall back to recreateTable, which discards all stored events.
 */
package com.minevel.aiqua.sdk.db.logged_event

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.security.SecurityUtil

import org.json.JSONObject

class LoggedEventDatabase(private val context: Context)
    : SQLiteOpenHelper(SecurityUtil.getDatabaseContext(context, DATABASE_NAME, DATABASE_VERSION), DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        val sql = EventTableSql.buildCreateTableSql(TABLE_NAME)

        db.execSQL(sql)

        // The schema builder only emits the table, so the timestamp index is added here as a
        // separate statement.
        db.execSQL("""
            CREATE INDEX IF NOT EXISTS $INDEX_TIMESTAMP
            ON $TABLE_NAME (${Columns.TIMESTAMP})
        """)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Loggers.d("onUpgrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)

        // Example: 2 -> 3 migrates the rows, while 3 -> 4 takes the else branch and drops all
        // data.
        if (oldVersion < 3 && newVersion >= 3) {
            // version 1 and 2 are migrated to version 3
            Loggers.d("begin database transaction")
            db.beginTransaction()
            try {
                Loggers.d("create the temp table")
                // The temp table uses the same schema as the target, so renaming it later yields
                // the new layout directly.
                val tempTable = "${TABLE_NAME}_temp"
                db.execSQL(EventTableSql.buildCreateTableSql(tempTable))

                Loggers.d("copy the data from the old table to the temp table")
                db.query(TABLE_NAME, null, null, null, null, null, null).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // If a column is missing, this throws and control goes to the catch block,
                        // which leaves an empty table.
                        val nameIndex = cursor.getColumnIndexOrThrow(Columns.NAME)
                        val timestampIndex = cursor.getColumnIndexOrThrow(Columns.TIMESTAMP)
                        val parametersIndex = cursor.getColumnIndexOrThrow(Columns.PARAMETER)

                        val key = SecurityUtil.getDefaultAESKey(context)
                        // Only version 2 stored name and parameters encrypted; version 1 values
                        // are read as they are.
                        val encryptedData = oldVersion == 2;

                        do {
                            var name = cursor.getString(nameIndex)
                            if (encryptedData) {
                                name = SecurityUtil.decryptAES(name, key)
                            }

                            val timestamp = cursor.getLong(timestampIndex)

                            var parameter = cursor.getString(parametersIndex)
                            if (encryptedData) {
                                parameter = SecurityUtil.decryptAES(parameter, key)
                            }

                            val json = JSONObject().put("eventName", name)
                                .put("parameters", runCatching {
                                    // Parameters that do not parse as a JSON object become null
                                    // instead of aborting the migration. org.json's put with a
                                    // null value leaves the key out of the payload.
                                    parameter?.let { JSONObject(parameter).toString() }
                                }.getOrNull())
                                .put("qgts", 0L)
                                .put("uuid", "")

                            val values = ContentValues().apply {
                                put(Columns.NAME, SecurityUtil.encryptAES(name, key))
                                put(Columns.TIMESTAMP, timestamp)
                                put(Columns.EVENT_PAYLOAD, SecurityUtil.encryptAES(json.toString(), key))
                            }
                            db.insert(tempTable, null, values)
                        } while (cursor.moveToNext())
                    }
                }

                Loggers.d("drop the old table")
                // Dropping the table also drops its index, which is why the index is recreated on
                // the renamed table below.
                db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")

                Loggers.d("rename the temp table")
                db.execSQL("ALTER TABLE $tempTable RENAME TO $TABLE_NAME")

                Loggers.d("create the index")
                db.execSQL("""
                    CREATE INDEX IF NOT EXISTS $INDEX_TIMESTAMP
                    ON $TABLE_NAME (${Columns.TIMESTAMP})
                """)

                Loggers.d("set successful database transaction")
                db.setTransactionSuccessful()
            } catch (t: Throwable) {
                Loggers.d(t, "onUpgrade failed[%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)
                // On failure the partial temp table is removed and the main table rebuilt empty.
                // Marking the transaction successful commits that empty state instead of rolling
                // back to the old rows.
                db.execSQL("DROP TABLE IF EXISTS ${TABLE_NAME}_temp")
                recreateTable(db)
                db.setTransactionSuccessful()
            } finally {
                Loggers.d("finish database transaction")
                db.endTransaction()
            }
        } else {
            recreateTable(db)
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Loggers.d("onDowngrade [%s]: %d -> %d", DATABASE_NAME, oldVersion, newVersion)

        recreateTable(db)
    }

    /**
     * A failed drop is only logged, so onCreate still runs; if the table survived, its CREATE
     * TABLE would throw.
     */
    fun recreateTable(db: SQLiteDatabase) {
        try {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        } catch (t: Throwable) {
            Loggers.d(t, "drop database failed: %s", DATABASE_NAME)
        }
        onCreate(db)
    }

    companion object {
        const val DATABASE_NAME = "minevel_logged_event.db"
        /**
         * onUpgrade compares against 3, the version at which event_payload replaced the parameters
         * column.
         */
        const val DATABASE_VERSION = 3

        const val TABLE_NAME = "minevel_logged_event"
        const val INDEX_TIMESTAMP = "idx_timestamp"

        object Columns {
            const val NAME = "name"
            const val TIMESTAMP = "timestamp"
            const val EVENT_PAYLOAD = "event_payload"
            /**
             * Only the pre-version-3 table has this column; the migration reads it, and the
             * current schema stores event_payload instead.
             */
            const val PARAMETER = "parameters"
        }

    }
}
