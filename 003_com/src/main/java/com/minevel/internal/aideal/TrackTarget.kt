/*
 * Wraps one UI host (an application, activity, support or platform fragment, or web view) and
 * works out its context, window and web view on demand from whichever type was stored. Two
 * wrappers are equal when their targets are equal. The hash is taken from the string holding the
 * target's class name and its own hash code.
 */
package com.minevel.internal.aideal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.Window
import android.webkit.WebView
import androidx.fragment.app.Fragment

internal class TrackTarget private constructor() {

    /**
     * Each public constructor sets this and the no-argument constructor is private, so it is
     * always set once an instance exists.
     */
    private lateinit var target: Any

    constructor(application: Application) : this() {
        target = application
    }

    constructor(activity: Activity) : this() {
        target = activity
    }

    constructor(fragment: Fragment) : this() {
        target = fragment
    }

    constructor(fragment: android.app.Fragment) : this() {
        target = fragment
    }

    constructor(webView: WebView) : this() {
        target = webView
    }

    /**
     * A support fragment goes through requireActivity(), so reading this from a detached fragment
     * throws rather than returning a value.
     */
    val context: Context
        get() = when (val target = target) {
            is Application -> target
            is Activity -> target
            is Fragment -> target.requireActivity()
            is android.app.Fragment -> target.activity
            is WebView -> target.context
            else -> throw IllegalArgumentException("Invalid target: $target")
        }

    /**
     * Null for an application, for a fragment with no activity, and for a web view whose context
     * is not itself an Activity, such as a wrapped context.
     */
    val window: Window?
        get() = when (val target = target) {
            is Application -> null
            is Activity -> target.window
            is Fragment -> target.activity?.window
            is android.app.Fragment -> target.activity?.window
            is WebView -> (target.context as? Activity)?.window
            else -> null
        }

    val webView: WebView?
        get() = if (target is WebView) target as WebView else null

    override fun hashCode(): Int = toString().hashCode()

    override fun toString(): String =
        "TrackTarget<${target.javaClass.name}>[${target.hashCode()}]"

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        javaClass != other?.javaClass -> false
        else -> target == (other as TrackTarget).target
    }
}
