/*
 * Start and stop callbacks for a component with a lifecycle.
 */
package com.minevel.internal.common;

public interface Lifecycle {
    void onStart();
    void onStop();
}
