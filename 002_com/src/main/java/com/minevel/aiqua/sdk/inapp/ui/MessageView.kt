/*
 * Image view that also holds a text string, empty by default, for callers to set and read.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class MessageView : AppCompatImageView {
    var text: String = ""

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
}
