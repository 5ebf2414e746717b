/*
 * Builds the CREATE TABLE statement for the event schema so that new tables and migration temp
 * tables share one layout.
 */
package com.minevel.aiqua.sdk.db.logged_event

object EventTableSql {
    fun buildCreateTableSql(tableName: String): String =
        """
        CREATE TABLE $tableName (
            _id INTEGER PRIMARY KEY,
            name TEXT NOT NULL,
            timestamp INTEGER NOT NULL,
            event_payload TEXT
        )
    """
}
