/*
 * Image view for the in-app close button. setDrawable chooses either the shadowed or the plain
 * bitmap resource and wraps it in a RoundDrawable sized by closeButtonSize.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.syleza.qg.R

class CloseButton : AppCompatImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    fun setDrawable(hasShadow: Boolean) {
        // A new Dimension is built on every call.
        val dimension = Dimension(context)
        val drawableId =
            if (hasShadow) R.drawable.inapp_close_button else R.drawable.inapp_close_button_no_shadow
        // The cast throws ClassCastException if the resource is not a BitmapDrawable.
        val bitmap = (ContextCompat.getDrawable(context, drawableId) as BitmapDrawable).bitmap
        val drawable = RoundDrawable(
            context, bitmap, dimension.closeButtonSize.toInt(), hasShadow
        )
        setImageDrawable(drawable)
    }
}
