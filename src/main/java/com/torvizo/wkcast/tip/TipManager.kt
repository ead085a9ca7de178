package com.torvizo.wkcast.tip

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.torvizo.wkcast.R
import com.torvizo.wkcast.util.SharedPrefsHelper
import org.json.JSONException
import org.json.JSONObject

/** The tip a page shows after a successful cast (a bar at its bottom, closed by a tap), and what the app knows of its user. */
object TipManager {
    private const val TIP_TAG = "cast_success_tip"

    fun showCastSuccessTip(activity: Activity) {
        if (isTipShowing(activity)) return
        val tip = TextView(activity)
        tip.tag = TIP_TAG
        tip.setText(R.string.cast_success_tip)
        tip.setBackgroundColor(0xE0212121.toInt())
        tip.setTextColor(0xFFFFFFFF.toInt())
        tip.setPadding(32, 24, 32, 24)
        tip.setOnClickListener { hideTip(activity) }
        content(activity).addView(tip, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun isTipShowing(activity: Activity) = content(activity).findViewWithTag<View>(TIP_TAG) != null

    fun hideTip(activity: Activity) {
        content(activity).findViewWithTag<View>(TIP_TAG)?.let { content(activity).removeView(it) }
    }

    /** For the page script: what the app knows of its user, the number of videos cast. */
    @Throws(JSONException::class)
    fun getUserInfo(activity: Activity): String = JSONObject()
            .put("cast_count", SharedPrefsHelper.getPreference(activity, SharedPrefsHelper.PUSH_VIDEO_SUCCESS, 0))
            .toString()

    private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)
}
