/*
 * The play/pause button reads status, which only updateModel sets from the heartbeat model. The
 * volume buttons drive the host PlayControlActivity directly: its up or down method on touch down,
 * and its stop method on up or cancel.
 */
package com.torvizo.wkcast.playcontrol

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvizo.wkcast.R
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.PlayingStatus

/** The play / pause button, named by the TV's last state, and the volume buttons (held down, they repeat) of the play-control page. */
class VolumeControlFragment : Fragment() {
    private lateinit var playPause: TextView
    private var status = PlayingStatus.INIT

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_volume_control, container, false)
        playPause = view.findViewById(R.id.button_stop)
        playPause.setOnClickListener {
            val player = CastManager.DeviceManager.getInstance().player
            // Any state other than PLAYING, INIT included, makes a tap send play.
            if (status == PlayingStatus.PLAYING) player.pause() else player.play()
        }
        val page = activity as PlayControlActivity
        hold(view.findViewById(R.id.volume_up), page::volumeUp, page::stopVolumeUp)
        hold(view.findViewById(R.id.volume_down), page::volumeDown, page::stopVolumeDown)
        return view
    }

    fun updateModel(model: ControlHeartbeatModel) {
        status = model.status
        // The label names what a tap will do next.
        playPause.setText(if (status == PlayingStatus.PLAYING) R.string.play_control_pause else R.string.play_control_play)
    }

    private fun hold(button: View, press: () -> Unit, release: () -> Unit) {
        button.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> press()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> release()
            }
            // Consuming every touch keeps the view's own click handling out, so press and release
            // come only from this listener.
            true
        }
    }
}
