/*
 * Which half of the screen width the badge's center lies in.
 */
package com.minevel.aiqua.sdk.inapp.ui

enum class Direction {
    LEFT,
    RIGHT
}
