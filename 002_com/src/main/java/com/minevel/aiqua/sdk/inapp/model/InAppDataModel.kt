package com.minevel.aiqua.sdk.inapp.model

/**
 * Data class representing model of In-App Messaging data.
 * @property versionNo version number of the data, 0 by default
 * @property campaigns campaigns of the data, empty by default
 */
data class InAppDataModel(
    val campaigns: MutableList<Campaign> = mutableListOf(),
    val versionNo: Long = 0
)
