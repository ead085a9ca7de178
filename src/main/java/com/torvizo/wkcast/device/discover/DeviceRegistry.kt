/*
 * Maps service ids to DeviceService classes and builds a service for a discovered description by
 * reflection.
 */
package com.torvizo.wkcast.device.discover

import com.connectsdk.service.DeviceService
import com.connectsdk.service.config.ServiceDescription

/** Which DeviceService class serves each discovered service id. */
object DeviceRegistry {
    private val services = HashMap<String, Class<out DeviceService>>()

    fun register(serviceId: String, deviceClass: Class<out DeviceService>) {
        // Registering an id again replaces its class.
        services[serviceId] = deviceClass
    }

    /**
     * Returns null for an unknown id. A class without a (ServiceDescription) constructor makes
     * getConstructor throw instead.
     */
    fun find(description: ServiceDescription): DeviceService? =
        services[description.serviceID]?.getConstructor(ServiceDescription::class.java)?.newInstance(description)
}
