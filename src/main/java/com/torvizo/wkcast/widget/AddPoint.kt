/*
 * The constructor clears the layout and adds count dots with no image. The dots stay blank until
 * setPosition first runs and gives each one its normal or selected image.
 */
package com.torvizo.wkcast.widget

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import com.torvizo.wkcast.R

/** A page indicator: one dot a page in the given layout, the current page's dot marked. */
class AddPoint(context: Context, private val layout: LinearLayout, count: Int) {
    init {
        layout.removeAllViews()
        val size = context.resources.getDimensionPixelSize(R.dimen.point_size)
        repeat(count) {
            val dot = ImageView(context)
            // Half a dot of margin on each side leaves one dot's width between neighbours.
            dot.layoutParams = LinearLayout.LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) }
            layout.addView(dot)
        }
    }

    /**
     * A position outside 0 to count-1 marks no dot.
     */
    fun setPosition(position: Int) {
        for (i in 0 until layout.childCount) {
            (layout.getChildAt(i) as ImageView).setImageResource(if (i == position) R.drawable.point_selected else R.drawable.point_normal)
        }
    }
}
