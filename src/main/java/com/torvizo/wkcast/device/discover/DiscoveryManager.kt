/*
 * Feeds devices into the shared device store from two sources: ConnectSDK discovery providers,
 * which call back onServiceAdded and onServiceRemoved, and UdpClient, which calls back onDevice.
 * registerDeviceService maps a service id to a device class in DeviceRegistry and attaches the
 * filter to a provider, reusing a matching one where it can. start and stop flip the shared
 * searching flag and start or stop every provider. Each add callback checks the store first, so a
 * service already held is not added twice.
 */
package com.torvizo.wkcast.device.discover

import android.content.Context
import android.support.annotation.UiThread
import android.text.TextUtils
import com.connectsdk.discovery.DiscoveryFilter
import com.connectsdk.discovery.DiscoveryProvider
import com.connectsdk.discovery.DiscoveryProviderListener
import com.connectsdk.service.DeviceService
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.config.ServiceDescription
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.impl.connectsdk.ConnectDevice
import com.torvizo.wkcast.device.impl.wkremote.CastDevice
import com.torvizo.wkcast.device.impl.wkremote.UdpClient
import com.torvizo.wkcast.device.impl.wkremote.WKRemoteDevice

/**
 * Bridges discovery results from the registered providers and from UdpClient into the shared
 * device store, keeping one device per known service.
 */
class DiscoveryManager : DiscoveryProviderListener, UdpClient.DeviceListener {

    /**
     * Providers in registration order; each has this manager as its listener.
     */
    private val discoveryProviders = ArrayList<DiscoveryProvider>()
    /**
     * Set by start, cleared by stop, and read by registerDeviceService to decide whether a new
     * registration starts its provider at once.
     */
    private var searching = false

    fun registerDeviceService(
            context: Context,
            deviceClass: Class<out DeviceService>,
            df: DiscoveryFilter,
            discoveryClass: Class<out DiscoveryProvider>) {
        val serviceId = df.serviceId
        // onServiceAdded later looks this mapping up through DeviceRegistry.find.
        DeviceRegistry.register(serviceId, deviceClass)
        // Reuse an already registered provider of a matching class
        var discoveryProvider = discoveryProviders.firstOrNull { it.javaClass.isAssignableFrom(discoveryClass) }
        if (discoveryProvider == null) {
            // Built by reflection, so the provider class needs a public constructor taking a
            // Context; otherwise getConstructor throws and nothing is added.
            discoveryProvider = discoveryClass.getConstructor(Context::class.java).newInstance(context.applicationContext)
            // Routes the provider's found and lost services to onServiceAdded and
            // onServiceRemoved.
            discoveryProvider.addListener(this)
            discoveryProviders.add(discoveryProvider)
        }
        // A reused provider looks for this service too.
        discoveryProvider.addDeviceFilter(df)

        // Without this, a provider registered after start() would stay idle until the next
        // start().
        if (searching) {
            discoveryProvider.start()
        }
    }

    @UiThread
    fun start() {
        // Keeps a repeated start() from registering with UdpClient again.
        if (searching) return
        searching = true
        discoveryProviders.forEach {
            it.start()
        }
        // UdpClient reports its finds through onDevice.
        UdpClient.getInstance().startSearch(this)
    }

    @UiThread
    fun stop() {
        if (!searching) return
        searching = false
        discoveryProviders.forEach {
            it.stop()
        }
    }

    @UiThread
    fun shutdown() {
        // Each reset is wrapped separately, so one failing provider does not keep the rest from
        // being reset.
        discoveryProviders.forEach {
            try {
                it.reset()
            } catch (e: Exception) {}
        }
    }

    override fun onServiceAdded(provider: DiscoveryProvider, description: ServiceDescription) {
        if (CastManager.DeviceManager.getInstance().getDeviceStore().find(description) != null) {
            return
        } else {
            // Create device if it is not known yet
            val deviceService = DeviceRegistry.find(description) ?: return
            // Null and empty addresses both take this branch, so ConnectDevice always gets a
            // non-null String.
            if (TextUtils.isEmpty(description.ipAddress)) {
                description.ipAddress = ""
            }
            val device = ConnectDevice(description.ipAddress, deviceService)
            CastManager.DeviceManager.getInstance().getDeviceStore().add(device)
        }
    }

    override fun onServiceDiscoveryFailed(provider: DiscoveryProvider?, error: ServiceCommandError?) {
    }

    override fun onServiceRemoved(provider: DiscoveryProvider, description: ServiceDescription) {
        // The lookup uses the same description key as onServiceAdded.
        val device = CastManager.DeviceManager.getInstance().getDeviceStore().find(description)
        if (device != null) {
            CastManager.DeviceManager.getInstance().getDeviceStore().remove(device)
        }
    }

    override fun onDevice(service: CastDevice) {
        if (CastManager.DeviceManager.getInstance().getDeviceStore().find(service) != null) {
            return
        } else {
            // Create device.
            val device = WKRemoteDevice(service)
            CastManager.DeviceManager.getInstance().getDeviceStore().add(device)
        }
    }

}
