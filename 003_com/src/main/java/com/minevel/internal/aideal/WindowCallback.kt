/*
 * Stands in for a window's existing callback so that every touch event is shown to a behavior
 * detector first. All other window callbacks are passed on unchanged. The callback to wrap is
 * captured once, at construction. The caller installs the wrapper on the window, and destroy puts
 * the captured callback back.
 */
package com.minevel.internal.aideal

import android.content.Context
import android.os.Build
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.annotation.RequiresApi

internal class WindowCallback(
    context: Context,
    window: Window,
    behaviorLogger: BehaviorLogger,
    scrollView: View?
) : Window.Callback {

    private val behaviorDetector: BehaviorDetector = BehaviorDetector(context, behaviorLogger)
    /**
     * Captured when the object is built, so the window must hold the callback to wrap at that
     * moment. Every override calls into it, so it needs to be set.
     */
    private val originalCallback = window.callback

    init {
        // A null scroll view is allowed here, and destroy passes null too.
        behaviorDetector.setScrollableView(scrollView)
    }

    /**
     * Pass the same window that was wrapped. This puts the captured callback back whatever is
     * installed at that moment, so a wrapper laid on top later is dropped as well.
     */
    fun destroy(window: Window) {
        behaviorDetector.setScrollableView(null)
        window.callback = originalCallback
    }

    /**
     * The detector's result is ignored. The returned value comes only from the wrapped callback,
     * so tracking never changes whether a touch is consumed.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        behaviorDetector.onTouchEvent(event)
        return originalCallback.dispatchTouchEvent(event)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        originalCallback.onActionModeFinished(mode);
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return originalCallback.onCreatePanelView(featureId)
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return originalCallback.onCreatePanelMenu(featureId, menu)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return originalCallback.onWindowStartingActionMode(callback)
    }

    /**
     * The platform calls this overload only on API 23 and up, so forwarding it cannot reach a
     * missing method.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        return originalCallback.onWindowStartingActionMode(callback, type)
    }

    override fun onAttachedToWindow() {
        originalCallback.onAttachedToWindow()
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        return originalCallback.dispatchGenericMotionEvent(event)
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
        return originalCallback.dispatchPopulateAccessibilityEvent(event)
    }

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
        return originalCallback.dispatchTrackballEvent(event)
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
        return originalCallback.dispatchKeyShortcutEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return originalCallback.dispatchKeyEvent(event)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return originalCallback.onMenuOpened(featureId, menu)
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        originalCallback.onPanelClosed(featureId, menu)
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return originalCallback.onMenuItemSelected(featureId, item)
    }

    /**
     * Only forwarded. Detaching does not undo the wrapping; only destroy does.
     */
    override fun onDetachedFromWindow() {
        originalCallback.onDetachedFromWindow()
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return originalCallback.onPreparePanel(featureId, view, menu)
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
        originalCallback.onWindowAttributesChanged(attrs)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        originalCallback.onWindowFocusChanged(hasFocus)
    }

    override fun onContentChanged() {
        originalCallback.onContentChanged()
    }

    override fun onSearchRequested(): Boolean {
        return originalCallback.onSearchRequested()
    }

    /**
     * Like the action-mode overload above, this is gated to API 23, where SearchEvent exists.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        return originalCallback.onSearchRequested(searchEvent);
    }

    /**
     * Action-mode start and finish are both forwarded untouched, without being shown to the
     * detector.
     */
    override fun onActionModeStarted(mode: ActionMode?) {
        originalCallback.onActionModeStarted(mode);
    }
}
