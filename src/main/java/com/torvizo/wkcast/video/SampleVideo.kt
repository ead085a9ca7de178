package com.torvizo.wkcast.video

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.torvizo.wkcast.R

/** PlayerActivity's player: the plain player with a "cast to TV" button and, once a line is named, the line button. */
class SampleVideo(context: Context, attrs: AttributeSet?) : StandardGSYVideoPlayer(context, attrs) {
    private val lineButton: TextView

    init {
        View.inflate(context, R.layout.sample_video_bar, this)
        findViewById<View>(R.id.player_tv).setOnClickListener { videoAllCallBack?.onClickPlayerTv() }
        lineButton = findViewById(R.id.player_lines)
        lineButton.setOnClickListener { videoAllCallBack?.onClickPlayerLines() }
    }

    fun setPlayerlineName(name: String) {
        lineButton.text = name
        lineButton.visibility = View.VISIBLE
    }
}
