/*
 * A single action that takes no arguments and returns nothing.
 */
package com.minevel.common;

public interface Task2 {
    void run();
}
