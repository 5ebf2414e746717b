/*
 * Lists the two horizontal sides, left and right.
 */
package com.minevel.aiqua.sdk.inapp.ui;

public enum Side {
    LEFT, RIGHT
}
