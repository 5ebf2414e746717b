/*
 * Image view that also carries a text string, empty by default, alongside its image.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

internal class MessageView : AppCompatImageView {
    var text: String = ""

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
