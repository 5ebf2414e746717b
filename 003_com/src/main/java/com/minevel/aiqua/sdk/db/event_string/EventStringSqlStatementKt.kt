/*
 * Holds the SQL text for the event table. This covers a table keyed by _id with non-null
 * encrypted-text and timestamp columns, and an index on timestamp that supports the ascending read
 * order. It also has a drop statement for rebuilds and an equality clause whose placeholder is
 * bound to a stored string.
 */
@file:JvmName("EventStringSqlStatementKt")

package com.minevel.aiqua.sdk.db.event_string

const val SQL_CREATE_EVENT_STRING_TABLE = """
    CREATE TABLE ${EventStringContract.TABLE_NAME} (
        _id INTEGER PRIMARY KEY,
        ${EventStringContract.COLUMN_NAME_EVENT_STRING} TEXT NOT NULL,
        ${EventStringContract.COLUMN_NAME_TIMESTAMP} INTEGER NOT NULL
    )
"""

const val SQL_CREATE_EVENT_STRING_INDEX = """
    CREATE INDEX IF NOT EXISTS idx_${EventStringContract.COLUMN_NAME_TIMESTAMP}
    ON ${EventStringContract.TABLE_NAME} (${EventStringContract.COLUMN_NAME_TIMESTAMP})
"""

const val SQL_DROP_EVENT_STRING_TABLE =
    "DROP TABLE IF EXISTS ${EventStringContract.TABLE_NAME}"

const val SQL_SELECT_EVENT_STRING =
    "${EventStringContract.COLUMN_NAME_EVENT_STRING} == ?"

const val SQL_SELECT_EVENT_STRING_ORDER_BY =
    "${EventStringContract.COLUMN_NAME_TIMESTAMP} ASC"
