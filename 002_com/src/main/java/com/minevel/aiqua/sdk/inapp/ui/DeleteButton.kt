/*
 * Builds an image view that sits at the bottom centre of a RelativeLayout parent, sized and spaced
 * by Dimension values, and starts hidden until a drag in DraggableLayout makes it visible.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.syleza.qg.R

class DeleteButton @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : AppCompatImageView(context, attributeSet) {
    init {
        val dimension = Dimension(context)
        // The button is square, and the float sizes from Dimension are truncated to whole pixels
        // by toInt.
        val layoutParams = RelativeLayout.LayoutParams(dimension.deleteButtonSize.toInt(), dimension.deleteButtonSize.toInt())
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.bottomMargin = dimension.deleteButtonMargin.toInt()
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.inapp_delete_button))
        this.layoutParams = layoutParams
        visibility = GONE
    }
}
