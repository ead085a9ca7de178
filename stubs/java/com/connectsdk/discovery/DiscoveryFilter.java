// Stand-in for ConnectSDK (not served): the service id a provider looks for.
package com.connectsdk.discovery;

public class DiscoveryFilter {
    private final String serviceId;

    public DiscoveryFilter(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }
}
