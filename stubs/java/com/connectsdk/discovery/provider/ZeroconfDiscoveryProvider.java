// Stand-in for ConnectSDK (not served): the provider AirPlay services are found with.
package com.connectsdk.discovery.provider;

import android.content.Context;

import com.connectsdk.discovery.DiscoveryProvider;

public class ZeroconfDiscoveryProvider extends DiscoveryProvider {
    public ZeroconfDiscoveryProvider(Context context) {
        super(context);
    }
}
