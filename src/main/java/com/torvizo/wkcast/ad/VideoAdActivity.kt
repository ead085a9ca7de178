package com.torvizo.wkcast.ad

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Plays a video on the phone itself; its page comes with the player. */
class VideoAdActivity : Activity() {
    companion object {
        fun start(ctx: Context, url: String, title: String?, referer: String?, type: String?) {
            ctx.startActivity(Intent(ctx, VideoAdActivity::class.java).putExtra("url", url).putExtra("title", title)
                .putExtra("referer", referer).putExtra("type", type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
