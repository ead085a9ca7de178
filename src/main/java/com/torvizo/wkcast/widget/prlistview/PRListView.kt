package com.torvizo.wkcast.widget.prlistview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView

/**
 * The home page's list of rows. It sits in a scroll view with the search box, so it lays out all its
 * rows at their full height and the scroll view scrolls them.
 */
class PRListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    /** Whether pulling past the end is shown (the edge glow); off where there is nothing more to load. */
    fun setPullLoadEnable(enable: Boolean) {
        overScrollMode = if (enable) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
    }

    /** The list's background colour (a colour resource); the divider keeps the theme's. */
    fun setColorScheme(backgroundColor: Int, dividerColor: Int) {
        setBackgroundResource(backgroundColor)
    }

    /** Whether the gray line between rows shows. */
    fun setGrayLineStatus(show: Boolean) {
        dividerHeight = if (show) 1 else 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
