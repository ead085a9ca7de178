/*
 * Passes a video through to PlayerActivity and then closes at once. The url and title come from
 * its extras, and the referer page becomes the player's header.
 */
package com.torvizo.wkcast.ad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.torvizo.wkcast.live.LivePlayUrl
import com.torvizo.wkcast.video.PlayerActivity
import org.json.JSONObject

/** Plays a video on the phone: opens the player with its URL, title and, as its header, the page it came from. */
class VideoAdActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val referer = intent.getStringExtra("referer")
        // A referer of "p" gives the header {"Referer":"p"}. A missing or empty referer gives an
        // empty header.
        val header = if (TextUtils.isEmpty(referer)) "" else JSONObject().put("Referer", referer).toString()
        startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.PLAYER_URL, intent.getStringExtra("url"))
            .putExtra(PlayerActivity.PLAYER_TITLE, intent.getStringExtra("title") ?: "").putExtra(PlayerActivity.PLAYER_HEAD, header)
            .putParcelableArrayListExtra(PlayerActivity.PLAYER_URL_LIST, ArrayList<LivePlayUrl>()))
        // Finishes right away, so pressing back from the player skips this screen.
        finish()
    }

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets a Context that is not an activity start the page.
         */
        fun start(ctx: Context, url: String, title: String?, referer: String?, type: String?) {
            ctx.startActivity(Intent(ctx, VideoAdActivity::class.java).putExtra("url", url).putExtra("title", title)
                .putExtra("referer", referer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
