// Stand-in for ConnectSDK (not served): the provider DLNA services are found with.
package com.connectsdk.discovery.provider;

import android.content.Context;

import com.connectsdk.discovery.DiscoveryProvider;

public class SSDPDiscoveryProvider extends DiscoveryProvider {
    public SSDPDiscoveryProvider(Context context) {
        super(context);
    }
}
