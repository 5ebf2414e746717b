/*
 * Names the event table and its two data columns, which the adapter, the helper and the SQL
 * statements all use.
 */
package com.minevel.aiqua.sdk.db.event_string

import android.provider.BaseColumns

object EventStringContract : BaseColumns {
    const val TABLE_NAME = "minevel_event_string"
    const val COLUMN_NAME_EVENT_STRING = "event_string"
    const val COLUMN_NAME_TIMESTAMP = "timestamp"
}
