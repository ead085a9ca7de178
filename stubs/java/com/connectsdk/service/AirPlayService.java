// Stand-in for ConnectSDK (not served): an AirPlay receiver found on a TV.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.config.ServiceDescription;

public class AirPlayService extends DeviceService implements MediaPlayer, MediaControl {
    public static final String ID = "AirPlay";

    public AirPlayService(ServiceDescription serviceDescription) {
        super(serviceDescription);
    }

    public static DiscoveryFilter discoveryFilter() {
        // Unlike ConnectSDK's, this filter carries no mDNS service type.
        return new DiscoveryFilter(ID);
    }
}
