/*
 * Names the two logged event kinds; toString gives lowercase names such as scroll, used as keys in
 * BehaviorLogger entries.
 */
package com.minevel.internal.aideal

import java.util.Locale

enum class EventName {
    SCROLL, VISIBILITY;

    override fun toString(): String {
        return super.toString().lowercase(Locale.US)
    }
}
