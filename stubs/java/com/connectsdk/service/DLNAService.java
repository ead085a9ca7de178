// Stand-in for ConnectSDK (not served): a DLNA renderer found on a TV.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.config.ServiceDescription;

public class DLNAService extends DeviceService implements MediaPlayer, MediaControl {
    public static final String ID = "DLNA";

    public DLNAService(ServiceDescription serviceDescription) {
        super(serviceDescription);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID);
    }
}
