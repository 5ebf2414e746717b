/*
 * Two visibility states that print as lowercase names, such as "hidden". Locale.US keeps the
 * device locale from changing the casing.
 */
package com.minevel.internal.aideal

import java.util.Locale

internal enum class VisibilityState {
    VISIBLE, HIDDEN;

    override fun toString(): String = super.toString().lowercase(Locale.US)
}
