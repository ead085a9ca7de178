/*
 * Tracks the playback state reported by the cast device's media heartbeats and rebroadcasts it
 * through SharedHolder. Each heartbeat updates one shared model, posts it and rearms a delayed
 * handler message. If no heartbeat arrives before that message fires, the model is marked STOPPED
 * and posted again. init must run first to register for heartbeats.
 */
package com.torvizo.wkcast.playcontrol

import android.annotation.SuppressLint
import android.os.Message
import com.torvizo.wkcast.WeakHandler
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.MediaStatusListener
import com.torvizo.wkcast.device.PlayingStatus
import com.torvizo.wkcast.event.SharedHolder

class ControlHeartbeatHelper private constructor() : MediaStatusListener {

    private val msgHeartbeatTimeout = 1

    private val heartbeatInterval = 3000L // 3秒心跳

    /**
     * That is 2 × 3000 = 6000 ms, so one missed heartbeat is tolerated and the timeout fires only
     * after two silent intervals.
     */
    private val heartbeatTimeout = 2 * heartbeatInterval

    private val handler = HeartbeatHandler(this)

    /**
     * The same instance is mutated and posted every time, so receivers hold a reference whose
     * fields change later.
     */
    private var heartbeatModel = ControlHeartbeatModel()

    @SuppressLint("HandlerLeak")
    private inner class HeartbeatHandler(outerClassInstance: ControlHeartbeatHelper) : WeakHandler<ControlHeartbeatHelper>(outerClassInstance) {
        override fun handleMessage(msg: Message) {
            // If the helper has been collected, the message is dropped.
            reference.get()?.let {
                if (msg.what == msgHeartbeatTimeout) {
                    it.onHeartbeatTimeout()
                }
            }
        }
    }

    fun init() {
        CastManager.DeviceManager.getInstance().addMediaStatusListener(this)
    }

    private object Holder {
        val instance = ControlHeartbeatHelper()
    }

    companion object {
        val instance: ControlHeartbeatHelper by lazy { Holder.instance }
    }

    override fun onMediaHeartBeat(status: PlayingStatus, position: Long, duration: Long, supportVolume: Boolean) {
        heartbeatModel.status = status
        heartbeatModel.position = position
        heartbeatModel.duration = duration
        heartbeatModel.supportVolume = supportVolume
        refreshTimeout()
        SharedHolder.getInstance().post(heartbeatModel)
    }

    fun getControlHeartbeatModel(): ControlHeartbeatModel? {
        return heartbeatModel
    }

    fun clearControlHeartbeatModel() {
        // Only the status is reset; position, duration and volume support keep their last values.
        heartbeatModel.status = PlayingStatus.STOPPED
        SharedHolder.getInstance().post(heartbeatModel)
    }

    fun stopHeartbeat() {
        // This cancels the pending timeout without touching the model, so no STOPPED post follows.
        handler.removeMessages(msgHeartbeatTimeout)
    }

    private fun refreshTimeout() {
        // Removing first keeps a single pending timeout; otherwise a message queued by an earlier
        // heartbeat could mark playback STOPPED while heartbeats still arrive.
        handler.removeMessages(msgHeartbeatTimeout)
        handler.sendEmptyMessageDelayed(msgHeartbeatTimeout, heartbeatTimeout)
    }

    private fun onHeartbeatTimeout() {
        heartbeatModel.status = PlayingStatus.STOPPED
        SharedHolder.getInstance().post(heartbeatModel)
    }
}
