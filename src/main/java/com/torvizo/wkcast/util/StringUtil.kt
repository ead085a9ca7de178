/*
 * Replaces a TextView's text with the given text, colouring one range of it.
 */
package com.torvizo.wkcast.util

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView

object StringUtil {
    fun addForeColorSpan(tv: TextView, text: String, color: Int, startPos: Int, endPos: Int) {
        tv.setText("")
        val span = SpannableString(text)
        // startPos is inclusive and endPos exclusive. Both must lie within text, or setSpan
        // throws.
        span.setSpan(ForegroundColorSpan(color), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.append(span)
    }
}
