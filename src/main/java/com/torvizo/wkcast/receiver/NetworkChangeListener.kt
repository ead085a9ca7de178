/*
 * Callback raised when the connected Wi-Fi network name changes.
 */
package com.torvizo.wkcast.receiver

interface NetworkChangeListener {

    fun onNetworkChanged()

}
