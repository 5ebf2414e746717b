/*
 * Enum whose string form is its lowercase name, such as "visible".
 */
package com.minevel.internal.aideal

import java.util.Locale

internal enum class Visibility {

    VISIBLE,

    HIDDEN;

    override fun toString(): String {
        return super.toString().lowercase(Locale.US)
    }
}
