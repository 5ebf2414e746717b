/*
 * Receives gesture callbacks from both a GestureDetector and a ScaleGestureDetector and takes no
 * action on them. Its only state is view, which ScrollTracker sets to the bound scroll view and
 * reads back when unbinding.
 */
package com.minevel.internal.aideal

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

internal class GestureListener :
    GestureDetector.SimpleOnGestureListener(), ScaleGestureDetector.OnScaleGestureListener {
    /**
     * This holds the view last passed to bindScrollView.
     */
    var view: View? = null

    /*
        GestureDetector.SimpleOnGestureListener
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return true
    }

    /**
     * Returning true from onDown lets GestureDetector keep delivering the rest of the gesture.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {
        // do nothing
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        // do nothing
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    /*
        ScaleGestureDetector.OnScaleGestureListener
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Returning false leaves the event unhandled, so the detector keeps accumulating the scale
        // factor from the gesture start.
        return false
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // do nothing
    }
}
