package com.torvizo.wkcast.device.discover

/** Result of connecting to a device. */
interface ConnectDeviceListener {
    fun onConnected()
    fun onFailed() {}
    fun onPairingRequired() {}
}
