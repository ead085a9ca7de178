package com.torvizo.wkcast.device.discover

/** Result of connecting to a device; onSuccess is the same as onConnected. */
interface ConnectDeviceListener {
    fun onConnected()
    fun onSuccess() = onConnected()
    fun onFailed() {}
    fun onPairingRequired() {}
}
