/*
 * Names the logged-event table and the columns that the schema, query and delete SQL strings use.
 */
package com.minevel.aiqua.sdk.db.logged_event

import android.provider.BaseColumns

object LoggedEventContract : BaseColumns {
    // Table name
    const val TABLE_NAME = "minevel_logged_event"

    // Columns
    const val COLUMN_NAME_NAME = "name"
    /**
     * Indexed column that orders rows newest-first and sets the cutoffs for deleting old or
     * overflowing rows.
     */
    const val COLUMN_NAME_TIMESTAMP = "timestamp"
    const val COLUMN_NAME_PARAMETERS = "parameters"
}
