/*
 * Wraps an Activity, a support Fragment, a platform Fragment or a WebView, and resolves the
 * Context and Window behind it. Callers can then treat these owners the same way and use a wrapper
 * as a map or set key. Equality and hashing both follow the wrapped object, so two wrappers around
 * the same Activity count as one key.
 */
package com.minevel.internal.aideal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.Window
import android.webkit.WebView

import androidx.fragment.app.Fragment

internal class TrackTarget {
    /**
     * The value is fixed at construction and is always one of the four constructor types.
     */
    private val target: Any

    internal constructor(activity: Activity) {
        target = activity
    }

    internal constructor(fragment: Fragment) {
        target = fragment
    }

    @Suppress("DEPRECATION")
    internal constructor(fragment: android.app.Fragment) {
        target = fragment
    }

    internal constructor(webView: WebView) {
        target = webView
    }

    @Suppress("DEPRECATION")
    fun getContext(): Context {
        return when (target) {
            is Application -> {
                target
            }
            is Activity -> {
                target
            }
            is Fragment -> {
                // requireActivity throws if the fragment is not attached to an activity.
                target.requireActivity()
            }
            is android.app.Fragment -> {
                target.activity
            }
            is WebView -> {
                target.context
            }
            else -> {
                throw IllegalArgumentException("Invalid target: $target")
            }
        }
    }

    fun getWindow(): Window? {
        return when (target) {
            is Application -> {
                null
            }
            is Activity -> {
                target.window
            }
            is Fragment -> {
                target.activity?.window
            }
            is android.app.Fragment -> {
                target.activity?.window
            }
            is WebView -> {
                (target.context as? Activity)?.window
            }
            else -> {
                null
            }
        }
    }

    fun getWebView(): WebView? {
        // Only WebView targets give a non-null result.
        return target as? WebView
    }

    override fun hashCode(): Int {
        // The hash comes from the class name plus the target's own hash. For example, two wrappers
        // of the same Activity build the same string and so get the same hash.
        return toString().hashCode()
    }

    override fun toString(): String {
        return "TrackTarget<${target::class.java.name}>[${target.hashCode()}]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TrackTarget
        // Targets are compared with their own equals, which matches the target hash used in
        // toString.
        return target == other.target
    }
}
