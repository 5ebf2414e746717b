package com.minevel.aiqua.sdk.db.logged_event

import android.provider.BaseColumns

// SQL create logged event table
const val SQL_CREATE_LOGGED_EVENTS_TABLE =
    """
    CREATE TABLE ${LoggedEventContract.TABLE_NAME} (
        ${BaseColumns._ID} INTEGER PRIMARY KEY,
        ${LoggedEventContract.COLUMN_NAME_NAME} TEXT NOT NULL,
        ${LoggedEventContract.COLUMN_NAME_TIMESTAMP} INTEGER NOT NULL,
        ${LoggedEventContract.COLUMN_NAME_PARAMETERS} TEXT
    )
"""

// SQL create logged event table index
const val SQL_CREATE_LOGGED_EVENTS_INDEX =
    """
    CREATE INDEX IF NOT EXISTS idx_timestamp
    ON ${LoggedEventContract.TABLE_NAME} (${LoggedEventContract.COLUMN_NAME_TIMESTAMP})
"""

// SQL drop logged event table
const val SQL_DROP_LOGGED_EVENTS_TABLE =
    "DROP TABLE IF EXISTS ${LoggedEventContract.TABLE_NAME}"

// SQL select logged event from timestamp
const val SQL_SELECT_LOGGED_EVENTS_LATER_THAN =
    "${LoggedEventContract.COLUMN_NAME_TIMESTAMP} >= ?"

// SQL select logged event earlier than timestamp
const val SQL_SELECT_LOGGED_EVENTS_EARLIER_THAN =
    "${LoggedEventContract.COLUMN_NAME_TIMESTAMP} < ?"

// SQL select logged event order
const val SQL_SELECT_LOGGED_EVENTS_ORDER_BY =
    "${LoggedEventContract.COLUMN_NAME_TIMESTAMP} DESC"
