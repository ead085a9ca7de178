// Stand-in for a TV (a device): runs on this machine (127.0.0.1) with the TV helper's wkremote protocol
// and DLNA/AirPlay receivers for the ConnectSDK stand-in. It answers the UDP search (2073 -> 2080 with
// its DeviceInfo and HTTP port) on 12305/12303, takes the connect hello (2086), takes the HTTP cast
// (?action=intent: video / image / audio / stop) and control (?action=pushvideocontrol) requests,
// fetches what it is told to play from the URL it gets, and while playing sends heartbeats (2128) to the
// phone, then 2129 when playback ends. It does not decode media: a fetched file lasts one second per
// 16 kB. Run alone: see README ("Stand-ins").
package com.torvizo.stubs.tv;

import com.connectsdk.discovery.DiscoveryProvider;
import com.torvizo.sdk.video.VideoInfo;
import com.torvizo.wkhelper.common.DeviceConstants;
import com.torvizo.wkhelper.common.ProtocolMessage;
import com.torvizo.wkhelper.common.VideoHeartBeatMsg;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class StandInTv extends NanoHTTPD {
    public static final int BYTES_PER_SECOND = 16000;
    public final String name;
    /** The AirPlay pairing code this TV "shows". */
    public final String pin = "1234";
    public volatile long heartbeatMillis = 3000;

    /** What the TV last fetched and plays: URL, bytes read, Content-Type, intent kind (w). */
    public volatile String playingUrl;
    public volatile long fetchedBytes;
    public volatile String fetchedType;
    public volatile int lastKind;
    public volatile String phoneName;

    private final InetAddress loopback = InetAddress.getByName("127.0.0.1");
    private final DatagramSocket[] sockets = new DatagramSocket[3];
    private InetSocketAddress phone;
    private boolean paired;
    private VideoInfo.PlayStatus state = VideoInfo.PlayStatus.STOPPED;
    private long positionMs, durationMs, since;
    private Thread beater;

    public StandInTv(int httpPort, String name) throws IOException {
        super("127.0.0.1", httpPort);
        this.name = name;
    }

    public static void main(String[] args) throws Exception {
        StandInTv tv = new StandInTv(12104, "Stand-in TV");
        tv.begin();
        System.out.println("stand-in TV on 127.0.0.1: UDP 12305/12303 and " + DiscoveryProvider.searchPort + ", HTTP 12104; AirPlay PIN " + tv.pin);
        Thread.currentThread().join();
    }

    public StandInTv begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        int[] ports = {12305, 12303, DiscoveryProvider.searchPort};
        for (int i = 0; i < ports.length; i++) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(loopback, ports[i]));
            sockets[i] = socket;
            boolean text = i == 2;
            new Thread(() -> receive(socket, text), "tv-udp-" + ports[i]).start();
        }
        beater = new Thread(this::beat, "tv-heartbeat");
        beater.start();
        return this;
    }

    public void end() {
        stop();
        for (DatagramSocket socket : sockets) if (socket != null) socket.close();
        if (beater != null) beater.interrupt();
    }

    private void receive(DatagramSocket socket, boolean text) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (text) answerSearch(socket, packet, new String(data, StandardCharsets.UTF_8));
                else onMessage(socket, ProtocolMessage.create(packet.getAddress(), packet.getPort(), data));
            } catch (Exception ignored) {
            }
        }
    }

    /** ConnectSDK stand-in search: "SEARCH DLNA" / "SEARCH AirPlay". */
    private void answerSearch(DatagramSocket socket, DatagramPacket packet, String query) throws IOException {
        String[] parts = query.split(" ");
        if (parts.length != 2 || !parts[0].equals("SEARCH")) return;
        byte[] reply = ("FOUND " + parts[1] + " " + getListeningPort() + " " + name + " (" + parts[1] + ")").getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
    }

    private void onMessage(DatagramSocket socket, ProtocolMessage msg) throws Exception {
        if (msg == null) return;
        if (msg.getCommand() == 2073) {
            DeviceConstants.DeviceInfo info = new DeviceConstants.DeviceInfo();
            info.setDeviceName(name);
            info.setModel("stand-in");
            info.setProduct("wkhelper");
            info.setHost("127.0.0.1");
            ProtocolMessage reply = ProtocolMessage.create(msg.getAddress(), msg.getPort());
            reply.setCommand(2080);
            reply.setSourcePort(getListeningPort());
            reply.setPayload(info.toBytes());
            byte[] bytes = reply.toBytes();
            socket.send(new DatagramPacket(bytes, bytes.length, msg.getAddress(), msg.getPort()));
        } else if (msg.getCommand() == 2086) {
            synchronized (this) {
                phone = new InetSocketAddress(msg.getAddress(), msg.getPort());
            }
            phoneName = new JSONObject(new String(msg.getPayload(), StandardCharsets.UTF_8)).optString("name");
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> body = new HashMap<>();
            if (session.getMethod() == Method.POST) session.parseBody(body);
            Map<String, List<String>> parms = session.getParameters();
            String action = first(parms, "action");
            String uri = session.getUri();
            if ("intent".equals(action)) return text(onIntent(body.get("postData")));
            if ("pushvideocontrol".equals(action)) {
                control(Integer.parseInt(first(parms, "operation")), Long.parseLong(first(parms, "param")) * 1000);
                return text("success");
            }
            String service = uri.startsWith("/dlna/") ? "dlna" : uri.startsWith("/airplay/") ? "airplay" : null;
            if (service == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            switch (uri.substring(service.length() + 2)) {
                case "connect":
                    if (service.equals("airplay") && !paired) return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "pin");
                    return text("ok");
                case "pair":
                    // The code is checked against the fixed pin, where an AirPlay receiver shows a
                    // fresh code for each pairing; a wrong code also drops a pairing made before.
                    paired = pin.equals(first(parms, "pin"));
                    return paired ? text("ok") : newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "wrong pin");
                case "play":
                    return text(play(first(parms, "url"), 274, Long.parseLong(first(parms, "duration"))) ? "success" : "failed");
                case "resume":
                    control(10500, 0);
                    break;
                case "pause":
                    control(10501, 0);
                    break;
                case "seek":
                    control(10502, Long.parseLong(first(parms, "ms")));
                    break;
                case "stop":
                    control(10514, 0);
                    break;
            }
            return text("success");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    /** The cast body: {"p":..,"is":[{"m":1,"i":"#Intent;component=..;i.w=274;S.v=..;end"}]}. */
    private String onIntent(String postData) throws Exception {
        String intent = new JSONObject(postData).getJSONArray("is").getJSONObject(0).getString("i");
        Map<String, String> extras = new HashMap<>();
        for (String part : intent.split(";")) {
            int dot = part.indexOf('.'), eq = part.indexOf('=');
            if (dot == 1 && eq > dot) extras.put(part.substring(2, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        int kind = Integer.parseInt(extras.get("w"));
        lastKind = kind;
        if (kind == 275) {
            control(10514, 0);
            return "{\"result\":\"success\"}";
        }
        String url = kind == 274 ? extras.get("v") : kind == 273 ? extras.get("i") : extras.get("curMusic");
        long start = extras.containsKey("ts") ? Long.parseLong(extras.get("ts")) : 0;
        return play(url, kind, start) ? "{\"result\":\"success\"}" : "{\"result\":\"failed\"}";
    }

    /** Fetches url as a player would; plays it (video and audio) when it could be read. */
    private boolean play(String url, int kind, long startMs) {
        long read = 0;
        String type;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() / 100 != 2) return false;
            type = c.getContentType();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192];
                // The whole body is read only to count its bytes and nothing is decoded, so an HLS
                // playlist's segments are never fetched and a playlist under 32000 bytes plays for
                // one second.
                for (int n; (n = in.read(buffer)) > 0; ) read += n;
            }
        } catch (IOException e) {
            return false;
        }
        synchronized (this) {
            playingUrl = url;
            fetchedBytes = read;
            fetchedType = type;
            if (kind != 273) {
                // A real player reads the duration from the media; here it is the byte count at
                // 16000 bytes a second, rounded down and never under one second, so 50000 bytes
                // give 3000 ms.
                durationMs = Math.max(1, read / BYTES_PER_SECOND) * 1000;
                positionMs = Math.min(startMs, durationMs);
                state = VideoInfo.PlayStatus.PLAYING;
                since = System.currentTimeMillis();
            }
        }
        return true;
    }

    private synchronized void control(int operation, long paramMs) {
        advance();
        if (operation == 10500 && state == VideoInfo.PlayStatus.PAUSED) state = VideoInfo.PlayStatus.PLAYING;
        else if (operation == 10501 && state == VideoInfo.PlayStatus.PLAYING) state = VideoInfo.PlayStatus.PAUSED;
        else if (operation == 10502) positionMs = Math.min(paramMs, durationMs);
        else if (operation == 10514 && state != VideoInfo.PlayStatus.STOPPED) {
            state = VideoInfo.PlayStatus.STOPPED;
            send(2129, new byte[0]);
        }
    }

    private void advance() {
        long now = System.currentTimeMillis();
        if (state == VideoInfo.PlayStatus.PLAYING) positionMs = Math.min(durationMs, positionMs + now - since);
        since = now;
    }

    /** Every heartbeatMillis while playing or paused: 2128 with position and duration, 2129 at the end. */
    private void beat() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(heartbeatMillis);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (state == VideoInfo.PlayStatus.STOPPED) continue;
                advance();
                if (positionMs >= durationMs) {
                    state = VideoInfo.PlayStatus.STOPPED;
                    send(2129, new byte[0]);
                    continue;
                }
                VideoHeartBeatMsg hb = new VideoHeartBeatMsg();
                hb.currentPosition = (int) (positionMs / 1000);
                hb.totalDuration = (int) (durationMs / 1000);
                hb.playState = state.value;
                hb.title = playingUrl;
                send(2128, hb.toBytes());
            }
        }
    }

    private void send(int command, byte[] payload) {
        if (phone == null) return;
        ProtocolMessage msg = ProtocolMessage.create(phone.getAddress(), phone.getPort());
        msg.setCommand(command);
        msg.setSourcePort(getListeningPort());
        msg.setPayload(payload);
        byte[] bytes = msg.toBytes();
        try {
            sockets[0].send(new DatagramPacket(bytes, bytes.length, phone.getAddress(), phone.getPort()));
        } catch (IOException ignored) {
        }
    }

    private static String first(Map<String, List<String>> parms, String key) {
        List<String> values = parms.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Response text(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }
}
