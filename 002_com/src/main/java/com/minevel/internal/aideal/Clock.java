/*
 * Gives the current wall-clock time in epoch milliseconds.
 */
package com.minevel.internal.aideal;

public final class Clock {
    public final long now() {
        return System.currentTimeMillis();
    }
}
