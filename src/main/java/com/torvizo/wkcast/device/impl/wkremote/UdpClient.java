/*
 * Singleton that owns one UDP socket for finding TVs and receiving their status. A search sends
 * command 2073 to the service port and the legacy port, repeating after 500 and 1000 ms, and every
 * send runs on AsyncTask's thread pool. A background ReceiveThread parses each datagram into a
 * ProtocolMessage and turns discovery replies 2080 and 2098 into CastDevices through PacketParser.
 * Results are posted to a Handler, so listeners run on the looper of the thread that created the
 * instance. Heartbeats are taken only from the current WKRemoteDevice's address, cached for
 * CastDevice, and pushed to the single HeartBeatListener.
 */
package com.torvizo.wkcast.device.impl.wkremote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import com.torvizo.wkcast.device.CastManager;
import com.torvizo.wkcast.device.discover.Device;
import com.torvizo.wkhelper.common.Constants;
import com.torvizo.wkhelper.common.ProtocolMessage;
import com.torvizo.wkhelper.common.VideoHeartBeatMsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

public class UdpClient {
    /**
     * Static and mutable; searchAt reads both ports at each send, including the delayed resends.
     */
    public static int port = Constants.CODE_SERVICE_PORT;
    public static int altPort = Constants.CODE_SERVICE_PORT_LEGACY;
    /** Where startSearch looks for TVs: a setting (the broadcast address 255.255.255.255 on a phone; 127.0.0.1 here). */
    public static String searchAddress = "127.0.0.1";

    static UdpClient instance;
    private DatagramSocket socket;

    /**
     * Written only on the handler thread. Message 2129 does not clear it, so getHeartBeat keeps
     * returning the last heartbeat.
     */
    private VideoHeartBeatMsg heartBeat;
    private CastDevice lastDevice;

    private DeviceListener deviceListener;

    private HeartBeatListener heartBeatListener;

    /**
     * Handler(Callback) binds to the looper of the constructing thread, which is the first
     * getInstance caller, so that thread needs a Looper.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            // 2080 and 2098 are handled the same way. Any other code, such as the posted 2087,
            // returns false.
            switch (message.what) {
                case 2080: {
                    final CastDevice device = (CastDevice) message.obj;
                    if (device != null && deviceListener != null) {
                        deviceListener.onDevice(device);
                    }
                    return true;
                }

                case 2098: {
                    final CastDevice device = (CastDevice) message.obj;
                    if (device != null && deviceListener != null) {
                        deviceListener.onDevice(device);
                    }
                    return true;
                }

                case 2128: {
                    // Stored before notifying, so a listener that calls getHeartBeat sees the new
                    // value.
                    heartBeat = (VideoHeartBeatMsg) message.obj;
                    if (heartBeatListener != null) {
                        heartBeatListener.onHeartBeat(heartBeat);
                    }
                    return true;
                }

                case 2129: {
                    if (heartBeatListener != null) {
                        heartBeatListener.onHeartBeat(null);
                    }
                    return true;
                }

                default:
                    break;
            }

            return false;
        }
    });


    public static UdpClient getInstance() {
        if (instance == null) {
            synchronized (UdpClient.class) {
                if (instance == null) {
                    instance = new UdpClient();
                }
            }
        }
        // Every call runs openSocket, which does nothing once a socket exists and tries again
        // after earlier failures.
        return instance.openSocket();
    }

    private UdpClient openSocket() {
        if (socket == null) {
            try {
                // Tries the fixed port first, then falls back to any free port if binding fails.
                socket = new DatagramSocket(Constants.CODE_SOCKET_PORT);
            } catch (SocketException ignored) {}
            if (socket == null) {
                try {
                    socket = new DatagramSocket();
                } catch (SocketException ignored) {
                }
            }
            if (socket != null) {
                // One receive thread is started per socket created. Nothing here sets running to
                // false.
                new ReceiveThread().start();
            }
        }

        return this;
    }

    public void search() {
        // Reuses the listener from the last startSearch, which is null before the first one.
        startSearch(deviceListener);
    }

    public void searchAt(final InetAddress address) {

        // One seq is used for all three rounds. The legacy-port messages get the command only.
        final int seq = getSeq();
        final ProtocolMessage msg = ProtocolMessage.create(address, port);
        final ProtocolMessage altMsg = ProtocolMessage.create(address, altPort);
        msg.setCommand(2073);
        msg.setSeq(seq);
        altMsg.setCommand(2073);
        send(msg);
        send(altMsg);

        // After 500 ms the pair is sent again to both ports.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final ProtocolMessage msg = ProtocolMessage.create(address, port);
                final ProtocolMessage altMsg = ProtocolMessage.create(address, altPort);
                msg.setCommand(2073);
                msg.setSeq(seq);
                altMsg.setCommand(2073);
                send(msg);
                send(altMsg);
            }
        }, 500);

        // After 1000 ms a third round goes to the main port only.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final ProtocolMessage msg = ProtocolMessage.create(address, port);
                msg.setCommand(2073);
                msg.setSeq(seq);
                send(msg);
            }
        }, 1000);

    }

    public void startSearch(DeviceListener listener) {
        // The listener is stored even if the address lookup fails and nothing is sent.
        deviceListener = listener;
        InetAddress address = null;
        try {
            address = InetAddress.getByName(searchAddress);
        } catch (UnknownHostException ignored) {}
        if (address != null) {
            searchAt(address);
        }
    }

    @SuppressLint("NewApi")
    public void send(ProtocolMessage msg) {
        // Messages without an address are dropped silently.
        if (msg.getAddress() == null) {
            return;
        }
        // Runs on the shared pool rather than the serial executor, so sends go out in parallel and
        // off the caller's thread.
        new SendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
    }

    /**
     * A single unicast probe to the main port, with no resends.
     */
    public void sendProbe(InetAddress target, Context c) {
        int seq = getSeq();

        final ProtocolMessage msg = ProtocolMessage.create(target, port);
        msg.setCommand(2073);
        msg.setSeq(seq);
        send(msg);
    }

    @Nullable
    public VideoHeartBeatMsg getHeartBeat() {
        return heartBeat;
    }

    public void setHeartBeatListener(HeartBeatListener listener) {
        heartBeatListener = listener;
    }

    /**
     * Clears the listener only when it is the same instance, compared by reference.
     */
    public void clearHeartBeatListener(HeartBeatListener listener) {
        if (heartBeatListener == listener) {
            heartBeatListener = null;
        }
    }


    private class ReceiveThread extends Thread {
        public static final int BUFFER_SIZE = 1024;

        byte[] buffer = new byte[BUFFER_SIZE];
        boolean running = true;

        @Override
        public void run() {
            // One packet and its 1024-byte buffer are reused. getData returns the whole array, so
            // ProtocolMessage.create also sees bytes past the received length.
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (running) {
                try {
                    socket.receive(packet);
                    byte[] data = packet.getData();
                    final ProtocolMessage msg = ProtocolMessage.create(packet.getAddress(), packet.getPort(), data);
                    if (msg != null) {
                        handlePacket(msg);
                    }
                } catch (Exception ignored) {}
            }
        }

        private void handlePacket(ProtocolMessage msg) {

            final InetAddress address = msg.getAddress();

            if (address == null) {
                return;
            }

            // special handling cmd
            switch (msg.getCommand()) {

                case 2080: {
                    // The obtained Message is sent only when parsing yields a device.
                    final Message deviceMsg = Message.obtain(handler, 2080);
                    final CastDevice device = PacketParser.parse(msg);
                    if (device != null) {
                        deviceMsg.obj = device;
                        handler.sendMessage(deviceMsg);
                    }
                    break;
                }
                case 2098: {
                    final Message deviceMsg = Message.obtain(handler, 2098);
                    final CastDevice device = PacketParser.parse(msg);
                    if (device != null) {
                        deviceMsg.obj = device;
                        handler.sendMessage(deviceMsg);
                    }
                    break;
                }
                case 2087: {
                    final Message deviceMsg = Message.obtain(handler, 2087);
                    if (msg.getPayloadLength() > 0) {
                        // A non-empty payload is posted as a UTF-8 string, and an empty one as
                        // null.
                        deviceMsg.obj = new String(msg.getPayload(), Charset.forName("UTF-8"));
                    } else {
                        deviceMsg.obj = null;
                    }
                    handler.sendMessage(deviceMsg);
                    break;
                }


                default:
                    break;
            }

            final Device currentDevice = CastManager.DeviceManager.getInstance().getCurrentDevice();

            // heart beats are only taken from the current device
            boolean connected = false;
            // Only a WKRemoteDevice whose address matches the sender counts, so heartbeats from
            // other TVs are ignored.
            if (currentDevice != null && (currentDevice instanceof WKRemoteDevice)) {
                if (address.equals(currentDevice.getAddress())) {
                    connected = true;
                }
            }

            if (!connected) return;

            switch (msg.getCommand()) {
                case 2128: {
                    // Heartbeats that fromBytes cannot parse are dropped.
                    final VideoHeartBeatMsg heartBeat = VideoHeartBeatMsg.fromBytes(msg.getPayload());
                    if (heartBeat != null) {
                        final Message deviceMsg = Message.obtain(handler, 2128, heartBeat);
                        handler.sendMessage(deviceMsg);
                    }
                    break;
                }

                case 2129: {
                    final Message deviceMsg = Message.obtain(handler, 2129);
                    handler.sendMessage(deviceMsg);
                    break;
                }

                default:
                    break;
            }

        }
    }

    private class SendTask extends AsyncTask<ProtocolMessage, Void, Void> {

        @Override
        protected Void doInBackground(ProtocolMessage... msg) {

            final ProtocolMessage message = msg[0];

            byte[] bytes = message.toBytes();

            final DatagramPacket packet = new DatagramPacket(bytes, bytes.length, message.getAddress(), message.getPort());

            try {
                socket.send(packet);
            } catch (Exception ignored) {}

            // The message is recycled after sending, so callers must not touch a message once it
            // is handed to send.
            message.recycle();

            return null;
        }
    }

    public interface HeartBeatListener {
        public void onHeartBeat(@Nullable VideoHeartBeatMsg heartBeat);
    }

    public interface DeviceListener {
        public void onDevice(CastDevice device);
    }

    public static int getSeq() {
        // Returns the same value on every call, so every probe carries seq 0x140.
        return 0x140;
    }
}
