/*
 * Feeds every touch event to a gesture detector and a scale detector that share one
 * BehaviorListener, and ties a scroll listener to one scrollable view at a time so that scroll
 * positions reach BehaviorLogger.scroll. The shared listener's view field holds the tracked view:
 * setScrollableView with a view first detaches the listener from the previously tracked view, then
 * stores the new one and installs a listener suited to its type. Passing null only detaches. The
 * gesture callbacks return fixed values and log nothing, so all logging here comes from the scroll
 * listeners.
 */
package com.minevel.internal.aideal

import android.content.Context
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView

internal class BehaviorDetector(
    context: Context,
    private val behaviorLogger: BehaviorLogger
) {

    private val aidGestureListener = BehaviorListener()
    private val scaleGestureDetector: ScaleGestureDetector = ScaleGestureDetector(context, aidGestureListener)
    private val gestureDetector: GestureDetector = GestureDetector(context, aidGestureListener)

    /**
     * Kept so that the same instance can be removed later, since RecyclerView allows several
     * scroll listeners and removes them by reference.
     */
    private var recyclerViewScrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Both detectors see each event; their return values are ignored.
     */
    fun onTouchEvent(ev: MotionEvent) {
        gestureDetector.onTouchEvent(ev)
        scaleGestureDetector.onTouchEvent(ev)
    }

    fun setScrollableView(scrollView: View?) {
        if (scrollView == null) {
            val gestureView = aidGestureListener.view
            if (gestureView != null) {
                // Only the stored listener is removed, so any other scroll listeners on the
                // RecyclerView stay attached.
                if (gestureView is RecyclerView) {
                    recyclerViewScrollListener?.let {
                        gestureView.removeOnScrollListener(it)
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Below API 23 no listener was installed for these types, so nothing needs
                    // clearing there.
                    if (gestureView is WebView || gestureView is ListView
                        || gestureView is GridView || gestureView is AbsListView) {
                        aidGestureListener.view?.setOnScrollChangeListener(null)
                    }
                }
            }
        } else {
            // Detach the listener of the view set before, whatever its type.
            setScrollableView(null)
            // Stored before the listener is installed so the next setScrollableView call can find
            // and detach it.
            aidGestureListener.view = scrollView

            // Branches are checked in order. ListView and GridView extend AbsListView, so the last
            // branch handles other AbsListView subclasses, and all three report the view's own
            // height rather than its content height. Views of other types, and non-RecyclerView
            // views below API 23, still become the tracked view but get no listener.
            if (scrollView is RecyclerView) {
                val listener = object: RecyclerView.OnScrollListener() {
                    // Per attached listener, so each new RecyclerView attachment drops its own
                    // first onScrolled call.
                    private var firstScrolledEvent = true
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        // no-op
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (firstScrolledEvent) {
                            // The first scrolled event is skipped.
                            firstScrolledEvent = false
                            return
                        }
                        // Reports the vertical scroll range as height, the view width, and the
                        // current vertical offset as scrollY.
                        behaviorLogger.scroll(recyclerView.computeVerticalScrollRange(), recyclerView.width, recyclerView.computeVerticalScrollOffset())
                    }
                }
                scrollView.addOnScrollListener(listener)
                recyclerViewScrollListener = listener
            } else if (scrollView is WebView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Uses the page's contentHeight as height and the new scrollY passed to the
                // callback.
                scrollView.setOnScrollChangeListener { view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                    behaviorLogger.scroll((view as WebView).contentHeight, view.width, scrollY)
                }
            } else if (scrollView is ListView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scrollView.setOnScrollChangeListener { view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                    behaviorLogger.scroll((view as ListView).height, view.width, scrollY)
                }
            } else if (scrollView is GridView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scrollView.setOnScrollChangeListener { view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                    behaviorLogger.scroll((view as GridView).height, view.width, scrollY)
                }
            } else if (scrollView is AbsListView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scrollView.setOnScrollChangeListener { view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                    behaviorLogger.scroll((view as AbsListView).height, view.width, scrollY)
                }
            }
        }
    }
}
