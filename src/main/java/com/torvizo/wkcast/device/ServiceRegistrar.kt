/*
 * Registers two cast protocols with the discovery manager. DLNA devices are found through SSDP and
 * AirPlay devices through Zeroconf.
 */
package com.torvizo.wkcast.device

import android.content.Context
import android.util.Log
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider
import com.connectsdk.service.AirPlayService
import com.connectsdk.service.DLNAService
import com.torvizo.wkcast.device.discover.DiscoveryManager

object ServiceRegistrar {
    fun register(discoveryManager: DiscoveryManager, context: Context) {
        // Each call pairs a service class with the provider that finds it. The filter comes from
        // that service class and tells the provider which devices belong to it.
        val dlnaServiceFilter = DLNAService.discoveryFilter()
        discoveryManager.registerDeviceService(context, DLNAService::class.java, dlnaServiceFilter, SSDPDiscoveryProvider::class.java)
        val airPlayServiceFilter = AirPlayService.discoveryFilter()
        discoveryManager.registerDeviceService(context, AirPlayService::class.java, airPlayServiceFilter, ZeroconfDiscoveryProvider::class.java)
        Log.v("jdoe", "register normal")
    }
}
