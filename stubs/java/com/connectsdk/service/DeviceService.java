// Stand-in for ConnectSDK (not served): a found service on a TV. It talks plain HTTP to the TV at the
// description's address and port, under /<service id>/: connect, pair?pin=, play (form body),
// resume, pause, seek?ms=, stop. Replies reach the listeners on the main thread.
package com.connectsdk.service;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DeviceService {
    public enum PairingType { PIN_CODE }

    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onConnectionFailure(DeviceService service, Error error);

        void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);
    }

    interface Reply {
        void onReply(int code, String body);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final ServiceDescription serviceDescription;
    private DeviceServiceListener listener;
    private volatile boolean connected;

    public DeviceService(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public String getServiceName() {
        return serviceDescription.getServiceID();
    }

    public void setListener(DeviceServiceListener listener) {
        this.listener = listener;
    }

    public void connect() {
        request("connect", null, this::onConnectReply);
    }

    public void sendPairingKey(String pin) {
        request("pair?pin=" + Uri.encode(pin), null, this::onConnectReply);
    }

    private void onConnectReply(int code, String body) {
        connected = code == 200;
        if (listener == null) return;
        if (connected) listener.onConnectionSuccess(this);
        else if (code == 401) listener.onPairingRequired(this, PairingType.PIN_CODE, null);
        else listener.onConnectionFailure(this, new Error("connect failed: " + code + " " + body));
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Only clears the flag: nothing is sent to the TV and no listener is told, whereas ConnectSDK
     * services report onDisconnect.
     */
    public void disconnect() {
        connected = false;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getServiceName());
            json.put("ipAddress", serviceDescription.getIpAddress());
            json.put("port", serviceDescription.getPort());
            json.put("friendlyName", serviceDescription.getFriendlyName());
        } catch (Exception ignored) {
        }
        return json;
    }

    public void playMedia(MediaInfo info, boolean shouldLoop, MediaPlayer.LaunchListener launch) {
        String form = "url=" + Uri.encode(info.getUrl()) + "&mime=" + Uri.encode(info.getMimeType())
                + "&title=" + Uri.encode(info.getTitle()) + "&description=" + Uri.encode(info.getDescription())
                + "&duration=" + info.getDuration();
        request("play", form, (code, body) -> {
            // The launch object here holds no launch session or media control, unlike
            // ConnectSDK's, which hands both back for later commands.
            if (code == 200 && body.contains("success")) launch.onSuccess(new MediaPlayer.MediaLaunchObject());
            else launch.onError(new ServiceCommandError(code, body, null));
        });
    }

    public void play() {
        request("resume", null, null);
    }

    public void pause() {
        request("pause", null, null);
    }

    public void seek(long position) {
        request("seek?ms=" + position, null, null);
    }

    /**
     * The listener is ignored and never called, though ConnectSDK reports the stop result to it.
     */
    public void stop(ResponseListener<Object> listener) {
        request("stop", null, null);
    }

    private void request(String path, String form, Reply reply) {
        String url = "http://" + serviceDescription.getIpAddress() + ":" + serviceDescription.getPort()
                + "/" + getServiceName().toLowerCase() + "/" + path;
        new Thread(() -> {
            int code = -1;
            String body = "";
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                if (form != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                }
                code = c.getResponseCode();
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                    in.close();
                }
                body = bytes.toString("UTF-8");
            } catch (Exception e) {
                body = String.valueOf(e);
            }
            final int c = code;
            final String b = body;
            if (reply != null) MAIN.post(() -> reply.onReply(c, b));
        }).start();
    }
}
