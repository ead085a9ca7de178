package com.torvizo.wkcast.playcontrol

import com.torvizo.wkcast.device.PlayingStatus

/** The last playing status of the current TV, posted on the bus; position and duration in ms. */
class ControlHeartbeatModel {
    var status = PlayingStatus.INIT
    var position = 0L
    var duration = 0L
    var supportVolume = false
}
