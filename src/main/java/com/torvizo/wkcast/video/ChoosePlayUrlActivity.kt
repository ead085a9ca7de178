/*
 * start opens this page for request code 3, passing the lines and the playing URL as extras that
 * onCreate reads back. Leaving by back sets no result here.
 */
package com.torvizo.wkcast.video

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.torvizo.wkcast.live.LivePlayUrl

/** The lines of a video, "✓" on the one playing; picking one returns its URL as "current_line" (result 4). */
class ChoosePlayUrlActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing list gives an empty page instead of a crash.
        val lines = intent.getParcelableArrayListExtra<LivePlayUrl>(LINES) ?: ArrayList()
        val current = intent.getStringExtra(CURRENT)
        val list = ListView(this)
        // Rows keep the order of lines, so the tapped position indexes lines directly.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines.map { (if (it.url == current) "✓ " else "") + it.name })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(4, Intent().putExtra("current_line", lines[position].url))
            finish()
        }
        setContentView(list)
    }

    companion object {
        private const val LINES = "lines"
        private const val CURRENT = "current"

        fun start(activity: Activity, lines: ArrayList<LivePlayUrl>, currentUrl: String) {
            activity.startActivityForResult(Intent(activity, ChoosePlayUrlActivity::class.java)
                .putParcelableArrayListExtra(LINES, lines).putExtra(CURRENT, currentUrl), 3)
        }
    }
}
