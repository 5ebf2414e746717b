/*
 * Event kinds whose lowercase names become JSON keys in events.
 */
package com.minevel.internal.aideal

import java.util.Locale

internal enum class EventType {
    SCROLL,
    VISIBILITY;

    override fun toString(): String {
        return super.toString().lowercase(Locale.US)
    }
}
