/*
 * Image view for the in-app close button. setDrawable picks the shadowed or plain bitmap resource
 * and wraps it in a CircleImageDrawable sized from Dimensions.closeButtonSize.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.syleza.qg.R

class CloseButton : AppCompatImageView {
    constructor(context: Context) :
        super(context, null, 0)

    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs, 0
    )

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    /**
     * The constructors set no image, so this must be called after creation. The resource has to
     * load as a BitmapDrawable, because the cast that reads its bitmap fails otherwise.
     */
    fun setDrawable(hasShadow: Boolean) {
        val dimension = Dimensions(context)
        val resId = if (hasShadow) R.drawable.inapp_close_button else R.drawable.inapp_close_button_no_shadow
        setImageDrawable(
            CircleImageDrawable(
                context,
                (ContextCompat.getDrawable(context, resId) as BitmapDrawable).bitmap,
                dimension.closeButtonSize.toInt(),
                hasShadow,
            )
        )
    }
}
