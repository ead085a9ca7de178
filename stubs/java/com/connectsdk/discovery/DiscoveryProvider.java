// Stand-in for ConnectSDK (not served): a discovery provider. Instead of SSDP/mDNS multicast it sends
// one plain UDP datagram "SEARCH <serviceId>" per filter to searchAddress:searchPort (a setting,
// 127.0.0.1 here) and reads "FOUND <serviceId> <httpPort> <name>" replies, one description per service.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.config.ServiceDescription;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DiscoveryProvider {
    public static String searchAddress = "127.0.0.1";
    public static int searchPort = 12900;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<DiscoveryProviderListener> listeners = new ArrayList<>();
    private final List<DiscoveryFilter> filters = new ArrayList<>();
    private final Map<String, ServiceDescription> found = new HashMap<>();
    private DatagramSocket socket;

    public DiscoveryProvider(Context context) {
    }

    public void addListener(DiscoveryProviderListener listener) {
        listeners.add(listener);
    }

    public void addDeviceFilter(DiscoveryFilter filter) {
        filters.add(filter);
    }

    public synchronized void start() {
        if (socket != null) return;
        try {
            final DatagramSocket s = new DatagramSocket();
            socket = s;
            new Thread(() -> receive(s), "discovery-" + getClass().getSimpleName()).start();
            InetAddress target = InetAddress.getByName(searchAddress);
            for (DiscoveryFilter filter : filters) {
                byte[] data = ("SEARCH " + filter.getServiceId()).getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(data, data.length, target, searchPort));
            }
        } catch (Exception ignored) {
        }
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
    }

    public void reset() {
        stop();
        found.clear();
    }

    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[1024];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                String[] parts = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(" ", 4);
                if (parts.length < 4 || !parts[0].equals("FOUND")) continue;
                String ip = packet.getAddress().getHostAddress();
                String key = parts[1] + "@" + ip + ":" + parts[2];
                main.post(() -> {
                    ServiceDescription description = found.get(key);
                    if (description == null) {
                        description = new ServiceDescription(parts[1], ip, Integer.parseInt(parts[2]), parts[3]);
                        found.put(key, description);
                    }
                    // Listeners hear onServiceAdded again for every repeated reply, and
                    // onServiceRemoved or onServiceDiscoveryFailed are never called. ConnectSDK's
                    // providers report only new services as added, and report as removed those
                    // that stop answering.
                    for (DiscoveryProviderListener listener : listeners) {
                        listener.onServiceAdded(this, description);
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }
}
