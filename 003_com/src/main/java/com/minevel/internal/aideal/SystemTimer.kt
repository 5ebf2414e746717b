/*
 * Returns the wall-clock time in epoch milliseconds each time timeInMillis is read.
 */
package com.minevel.internal.aideal

internal class SystemTimer {
    val timeInMillis: Long
        get() = System.currentTimeMillis()
}
