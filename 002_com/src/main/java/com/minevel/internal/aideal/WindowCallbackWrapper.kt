/*
 * Sits in front of a Window's existing callback so that touch events can also be passed to a
 * ScrollTracker, which reports to a BehaviorLogger. Creating the wrapper only captures
 * window.callback; the caller must then set the wrapper as the window's callback for it to receive
 * events. Touch events go to the tracker first and then to the original callback, whose result is
 * returned. Every other callback method passes straight through. restore undoes the setup by
 * unbinding the scroll view and putting the captured callback back on the window.
 */
package com.minevel.internal.aideal

import android.content.Context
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

internal class WindowCallbackWrapper(context: Context, window: Window, behaviorLogger: BehaviorLogger, scrollView: View?) :
    Window.Callback {

    private val touchTracker = ScrollTracker(context, behaviorLogger)
    /**
     * The window's callback as it was at construction. All forwarding goes to it, and restore puts
     * it back.
     */
    private val delegate: Window.Callback

    init {
        // This must be read before the wrapper is installed on the window. If it were read
        // afterwards, the wrapper would forward calls to itself.
        delegate = window.callback
        touchTracker.bindScrollView(scrollView)
    }

    /**
     * This should be called with the same window that was passed to the constructor, so that the
     * original callback goes back where it came from.
     */
    fun restore(window: Window) {
        touchTracker.bindScrollView(null)
        window.callback = delegate
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The tracker only watches the event and cannot consume it. Dispatch to the window
        // proceeds unchanged.
        touchTracker.handleTouchEvent(event)
        return delegate.dispatchTouchEvent(event)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        delegate.onActionModeFinished(mode)
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return delegate.onCreatePanelView(featureId)
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return delegate.onCreatePanelMenu(featureId, menu)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return delegate.onWindowStartingActionMode(callback)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        return delegate.onWindowStartingActionMode(callback, type)
    }

    override fun onAttachedToWindow() {
        delegate.onAttachedToWindow()
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        return delegate.dispatchGenericMotionEvent(event)
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
        return delegate.dispatchPopulateAccessibilityEvent(event)
    }

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
        return delegate.dispatchTrackballEvent(event)
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
        return delegate.dispatchKeyShortcutEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return delegate.dispatchKeyEvent(event)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return delegate.onMenuOpened(featureId, menu)
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        delegate.onPanelClosed(featureId, menu)
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return delegate.onMenuItemSelected(featureId, item)
    }

    override fun onDetachedFromWindow() {
        delegate.onDetachedFromWindow()
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return delegate.onPreparePanel(featureId, view, menu)
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
        delegate.onWindowAttributesChanged(attrs)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        delegate.onWindowFocusChanged(hasFocus)
    }

    override fun onContentChanged() {
        delegate.onContentChanged()
    }

    override fun onSearchRequested(): Boolean {
        return delegate.onSearchRequested()
    }

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        return delegate.onSearchRequested(searchEvent)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        delegate.onActionModeStarted(mode)
    }

}
