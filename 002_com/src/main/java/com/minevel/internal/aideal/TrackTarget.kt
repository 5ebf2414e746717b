/*
 * Holds an Activity, either kind of Fragment, or a WebView, and derives a Context and a Window
 * from whichever it holds. Equality compares the wrapped object. The hash comes from the toString
 * text, which combines the object's class name and hash code, so wrappers of the same object
 * behave as one map key.
 */
package com.minevel.internal.aideal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.Window
import android.webkit.WebView
import androidx.fragment.app.Fragment

/**
 * A wrapper to Activity or Fragment or Webview.
 */
public class TrackTarget {
    private val target: Any

    internal constructor(activity: Activity) {
        target = activity
    }

    internal constructor(fragment: Fragment) {
        target = fragment
    }

    internal constructor(fragment: android.app.Fragment) {
        target = fragment
    }

    public constructor(webView: WebView) {
        target = webView
    }

    /**
     * The androidx Fragment branch uses requireActivity, which throws when the fragment is not
     * attached. The platform Fragment branch returns its activity as is.
     */
    public val context: Context
        get() = when (target) {
            is Application -> target
            is Activity -> target
            is Fragment -> target.requireActivity()
            is android.app.Fragment -> target.activity
            is WebView -> target.context
            else -> throw IllegalArgumentException("Invalid target: $target")
        }

    public val window: Window?
        get() = when (target) {
            is Activity -> target.window
            is Fragment -> target.activity?.window
            is android.app.Fragment -> target.activity?.window
            is WebView -> {
                (target.context as? Activity)?.window
            }
            else -> null
        }

    public val webView: WebView?
        get() = target as? WebView

    /**
     * Built from toString, so it follows the class name and the wrapped object's own hashCode.
     */
    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return "TrackTarget<${target.javaClass.name}>[${target.hashCode()}]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as TrackTarget
        return target == other.target
    }
}
