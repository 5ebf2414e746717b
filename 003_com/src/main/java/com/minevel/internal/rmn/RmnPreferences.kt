/*
 * Clears every value in the shared preferences file named by PREF_RMN, which
 * Utility.getSharedPreferences opens. apply writes the change asynchronously.
 */
package com.minevel.internal.rmn

import android.content.Context
import android.content.SharedPreferences
import com.minevel.aiqua.sdk.Utility
import com.minevel.common.MinevelLogger.Loggers

internal class RmnPreferences {

    fun clear(context: Context) {
        Loggers.d("clear")
        getPreferences(context).edit().clear().apply()
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return Utility.getSharedPreferences(context, PREF_RMN)
    }

    companion object {
        private const val PREF_RMN = "rmn"
    }
}
