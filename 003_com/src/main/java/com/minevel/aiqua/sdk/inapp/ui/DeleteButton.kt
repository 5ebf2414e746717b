/*
 * Builds the hidden drop target used to dismiss a dragged badge: an image sized and spaced from
 * Dimension and centred at the bottom of a RelativeLayout parent.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.syleza.qg.R
import kotlin.jvm.JvmOverloads

class DeleteButton @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : AppCompatImageView(context, attributeSet) {

    init {
        val dimension = Dimension(context)
        val layoutParams = RelativeLayout.LayoutParams(dimension.deleteButtonSize.toInt(), dimension.deleteButtonSize.toInt()).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            bottomMargin = dimension.deleteButtonMargin.toInt()
        }
        val image = ContextCompat.getDrawable(context, R.drawable.inapp_delete_button)
        setImageDrawable(image)
        this.layoutParams = layoutParams
        // Stays hidden until DraggableLayout shows it during a badge drag, and is hidden again
        // when the drag ends.
        visibility = GONE
    }
}
