// Stand-in for ConnectSDK (not served): a found service: its id, address, port and friendly name.
package com.connectsdk.service.config;

public class ServiceDescription {
    /**
     * serviceID and port are fixed at construction in this stub; ConnectSDK's ServiceDescription
     * also has setters for them.
     */
    private final String serviceID;
    private String ipAddress;
    private final int port;
    private final String friendlyName;

    public ServiceDescription(String serviceID, String ipAddress, int port, String friendlyName) {
        this.serviceID = serviceID;
        this.ipAddress = ipAddress;
        this.port = port;
        this.friendlyName = friendlyName;
    }

    public String getServiceID() {
        return serviceID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
