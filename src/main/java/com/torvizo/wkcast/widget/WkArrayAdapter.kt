package com.torvizo.wkcast.widget

import android.content.Context
import android.support.annotation.IdRes
import android.support.annotation.LayoutRes
import android.widget.ArrayAdapter

/** A list of items, each shown as text in the given text view of the given item layout. */
class WkArrayAdapter<T>(context: Context, @LayoutRes itemLayout: Int, @IdRes textViewId: Int) :
    ArrayAdapter<T>(context, itemLayout, textViewId) {

    var data: List<T> = ArrayList()
        set(value) {
            field = value
            clear()
            addAll(value)
        }
}
