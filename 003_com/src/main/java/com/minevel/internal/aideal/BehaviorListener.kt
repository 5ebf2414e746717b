/*
 * Serves as both the gesture listener and the scale listener for BehaviorDetector, returning fixed
 * values, and carries the view that BehaviorDetector currently tracks. Returning true from onDown
 * keeps GestureDetector reporting the rest of a gesture; the other callbacks do no work.
 */
package com.minevel.internal.aideal

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class BehaviorListener: GestureDetector.SimpleOnGestureListener(), ScaleGestureDetector.OnScaleGestureListener {
    var view: View? = null

    override fun onDown(e: MotionEvent) = true

    override fun onDoubleTap(e: MotionEvent) = true

    override fun onDoubleTapEvent(e: MotionEvent) = true

    override fun onShowPress(e: MotionEvent) = Unit

    override fun onLongPress(e: MotionEvent) = Unit

    override fun onSingleTapUp(e: MotionEvent) = true

    override fun onSingleTapConfirmed(e: MotionEvent) = true

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) = true

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float) = true

    /**
     * Returning false means the detector does not take this event as the new reference, so the
     * reported scale factor keeps building from the last accepted event.
     */
    override fun onScale(detector: ScaleGestureDetector) = false

    /**
     * Returning true lets the scale gesture continue.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector) = true

    override fun onScaleEnd(detector: ScaleGestureDetector) = Unit
}
