package com.torvizo.wkcast.playcontrol

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.torvizo.wkcast.R
import com.torvizo.wkcast.util.DimensionUtils

/** The floating ball FloatDpadView puts over the app while the TV plays: a round button that fades in as it shows. */
class ControlBall(context: Context) : TextView(context) {

    fun initBall() {
        val size = DimensionUtils.dp2px(context, FloatDpadView.BALL_WIDTH)
        setWidth(size)
        setHeight(size)
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.control_ball)
        setTextColor(Color.WHITE)
        setText(R.string.control_ball)
    }

    fun beforeShow() {
        alpha = 0f
        animate().alpha(1f).setDuration(300)
    }

    fun beforeDismiss() {
        animate().cancel()
    }
}
