/*
 * Polls the Wi-Fi name once a second on the main looper and notifies the listener when the name
 * differs from the previous reading. The polling loop reposts itself until stop removes every
 * pending callback on the handler.
 */
package com.torvizo.wkcast.receiver

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.torvizo.wkcast.util.NetworkUtils

/**
 * 默认的wifi名字占位
 */
private const val DEFAULT_WIFI_PLACEHOLDER = "DEFAULT_WIFI_PLACEHOLDER"

class NetworkChangedWatcher(private val context: Context) {

    private var listener: NetworkChangeListener? = null

    private val handler = Handler(Looper.getMainLooper())

    private var wifiName: String = DEFAULT_WIFI_PLACEHOLDER

    private fun refresh() {
        val newName = NetworkUtils.getWifiName(context)
        // The placeholder check skips the first poll, so the first reading only seeds wifiName and
        // sends no notification.
        if (newName != wifiName && wifiName != DEFAULT_WIFI_PLACEHOLDER) {
            listener?.onNetworkChanged()
        }
        wifiName = newName
    }

    fun start(listener: NetworkChangeListener) {
        this.listener = listener
        handler.postDelayed(object : Runnable {
            override fun run() {
                refresh()
                handler.postDelayed(this, 1000)
            }
        }, 1000)
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
    }
}
