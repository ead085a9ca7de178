package com.torvizo.wkcast.device

import android.content.Context
import android.util.Log
import com.a.b.a.a_2
import com.a.b.a.b_2
import com.a.d.AirPlayService
import com.a.d.DLNAService
import com.torvizo.wkcast.device.discover.DiscoveryManager

object ServiceRegistrar {
    /**
     * DLNA and AirPlay are each registered with the filter from their own class and a paired
     * class, so discovery covers both kinds.
     */
    fun register(discoveryManager: DiscoveryManager, context: Context) {
        val dlnaServiceFilter = DLNAService.discoveryFilter()
        discoveryManager.registerDeviceService(context, DLNAService::class.java, dlnaServiceFilter, a_2::class.java)
        val airPlayServiceFilter = AirPlayService.discoveryFilter()
        discoveryManager.registerDeviceService(context, AirPlayService::class.java, airPlayServiceFilter, b_2::class.java)
        Log.v("jdoe", "register normal")
    }
}
