/*
 * Shows position and duration as text and on a bar counted in seconds, and wires the fast-forward
 * and rewind buttons to the host. The host must be PlayControlActivity, since onCreateView casts
 * to it. updateProgress reads curPosition and curDuration from the host again each time it is
 * called.
 */
package com.torvizo.wkcast.playcontrol

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.torvizo.wkcast.R
import java.util.Locale

/** The progress panel of the play-control page: position and duration, ff / fr (a tap jumps, a long press steps until released). */
class PlayControlFragment : Fragment() {
    private lateinit var position: TextView
    private lateinit var duration: TextView
    private lateinit var progress: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_play_control, container, false)
        position = view.findViewById(R.id.position)
        duration = view.findViewById(R.id.duration)
        progress = view.findViewById(R.id.progress)
        val page = activity as PlayControlActivity
        hold(view.findViewById(R.id.ff), page::ff, page::longff, page::stoplongff)
        hold(view.findViewById(R.id.fr), page::fr, page::longfr, page::stoplongfr)
        return view
    }

    fun updateProgress() {
        // Does nothing once the fragment is detached, when activity is null.
        val page = activity as? PlayControlActivity ?: return
        position.text = time(page.curPosition)
        duration.text = time(page.curDuration)
        // Both values drop to whole seconds: a duration of 245900 ms gives max 245, and a position
        // of 61500 ms gives 61.
        progress.max = (page.curDuration / 1000).toInt()
        progress.progress = (page.curPosition / 1000).toInt()
    }

    /**
     * Minutes do not wrap at 60: 3725000 ms prints 62:05.
     */
    private fun time(ms: Long) = String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60)

    private fun hold(button: View, tap: () -> Unit, press: () -> Unit, release: () -> Unit) {
        // The three listeners of one button share this flag, so release runs only after a long
        // press, never after a plain tap.
        var pressed = false
        button.setOnClickListener { tap() }
        button.setOnLongClickListener {
            pressed = true
            press()
            true
        }
        button.setOnTouchListener { _, event ->
            if (pressed && (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)) {
                pressed = false
                release()
            }
            // Returning false lets click and long-click detection still see the event.
            false
        }
    }
}
