/*
 * Connects a scrollable view to BehaviorLogger. bindScrollView installs a listener chosen by view
 * type, which forwards a height, the width and the vertical offset to onScroll. Passing null
 * removes that listener from the view recorded in gestureListener.view. Apart from RecyclerView,
 * views get a listener only on API 23 (M) and up, because setOnScrollChangeListener needs that
 * level. handleTouchEvent feeds each touch to both detectors, which share one GestureListener.
 */
package com.minevel.internal.aideal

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
import android.content.Context

internal class ScrollTracker(context: Context, private val behaviorLogger: BehaviorLogger) {
    private val gestureListener = GestureListener()
    private val scaleDetector = ScaleGestureDetector(context, gestureListener)
    private val gestureDetector = GestureDetector(context, gestureListener)

    private var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Both detectors see every event, so tap and scale gestures are tracked in parallel.
     */
    fun handleTouchEvent(ev: MotionEvent) {
        gestureDetector.onTouchEvent(ev)
        scaleDetector.onTouchEvent(ev)
    }

    fun bindScrollView(scrollView: View?) {
        if (scrollView == null) {
            // Unbinding acts on the last bound view. For a RecyclerView it removes only the
            // listener saved in scrollListener.
            when (val listenerView = gestureListener.view) {
                is RecyclerView -> scrollListener?.let {
                    listenerView.removeOnScrollListener(it)
                }
                is WebView -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    gestureListener.view?.setOnScrollChangeListener(null)
                }
                is ListView -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    gestureListener.view?.setOnScrollChangeListener(null)
                }
                is GridView -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    gestureListener.view?.setOnScrollChangeListener(null)
                }
                is AbsListView -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    gestureListener.view?.setOnScrollChangeListener(null)
                }
            }
            return
        }

        // The view is recorded before the type check, so a view that matches no branch is still
        // remembered for unbinding.
        gestureListener.view = scrollView

        // The first matching branch wins: ListView and GridView are matched before their
        // AbsListView superclass, which catches other list types.
        when (scrollView) {
            is RecyclerView -> {
                // A new listener is made for each bind, so its initial flag starts true for every
                // bound RecyclerView.
                val listener = object : RecyclerView.OnScrollListener() {
                    // The first onScrolled callback is ignored
                    private var initial = true

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (initial) {
                            initial = false
                            return
                        }
                        // The height passed is the full scroll range and the offset is the
                        // computed scroll offset. dx and dy are not forwarded, because
                        // BehaviorLogger derives the delta itself.
                        behaviorLogger.onScroll(
                            recyclerView.computeVerticalScrollRange(),
                            recyclerView.width,
                            recyclerView.computeVerticalScrollOffset()
                        )
                    }

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
                }
                scrollView.addOnScrollListener(listener)
                // The listener is kept so that bindScrollView(null) can remove it.
                scrollListener = listener
            }
            is WebView -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scrollView.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    val webView = v as WebView
                    // A WebView reports its content height, unlike the list branches below, which
                    // pass the view's own height.
                    behaviorLogger.onScroll(webView.contentHeight, webView.width, scrollY)
                }
            }
            is ListView -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scrollView.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    val listView = v as ListView
                    // The height here is the on-screen height of the view, not its content range.
                    behaviorLogger.onScroll(listView.height, listView.width, scrollY)
                }
            }
            is GridView -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scrollView.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    val gridView = v as GridView
                    behaviorLogger.onScroll(gridView.height, gridView.width, scrollY)
                }
            }
            is AbsListView -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scrollView.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    val listView = v as AbsListView
                    behaviorLogger.onScroll(listView.height, listView.width, scrollY)
                }
            }
        }
    }
}
