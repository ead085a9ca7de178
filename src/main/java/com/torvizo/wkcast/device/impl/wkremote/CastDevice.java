/*
 * Represents one TV found on the network and drives its playback. Each of play, pause, stop and
 * seek sends an HTTP request to the device's host and port, built from URL_FORMAT, through the
 * shared request dispatcher. State and progress are not asked of the device: they come from the
 * last heartbeat cached by the UdpClient singleton, with seconds turned into milliseconds.
 * register makes this device UdpClient's single heartbeat listener, and each heartbeat, or a null
 * one, is then passed to the StatusListener. Equality and hashing use only the address.
 */
package com.torvizo.wkcast.device.impl.wkremote;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cast.player.control.Capability;
import com.cast.player.control.PlayerControl;
import com.cast.player.control.callback.ResultCallback;
import com.torvizo.sdk.video.VideoInfo;
import com.torvizo.wkcast.config.HttpClient;
import com.torvizo.wkcast.config.request.RequestConfig;
import com.torvizo.wkhelper.common.Constants;
import com.torvizo.wkhelper.common.DeviceConstants;
import com.torvizo.wkhelper.common.VideoHeartBeatMsg;

import java.net.InetAddress;

public class CastDevice implements PlayerControl, UdpClient.HeartBeatListener {
    /**
     * Public and set freely; setName replaces a null or empty value with a fixed default name, but
     * initDefaults leaves it empty.
     */
    public String name;

    private CastDevice.StatusListener statusListener;

    public InetAddress address;
    public int port;
    public int mode;
    /**
     * PacketParser fills this from the discovery header's low word or a fallback constant, and
     * compares it there to choose how the payload is read.
     */
    public int timeout;
    /**
     * Only copy touches this field here.
     */
    public int flags;
    /**
     * A single instance is reused and mutated for every report, so a caller that keeps it will
     * later see newer values.
     */
    private PlayerControl.Progress progress = new PlayerControl.Progress(0, 0);

    /**
     * Null unless the discovery payload was parsed as DeviceInfo.
     */
    @Nullable
    public DeviceConstants.DeviceInfo payload;

    private static final String URL_FORMAT = "http://%s:%s?action=pushvideocontrol&operation=%s&param=%s";

    private CastDevice(InetAddress address) {
        this.address = address;
        initDefaults();
    }

    private void initDefaults() {
        name = "";
        this.port = Constants.CODE_DISCOVERY_PORT;
        // isLegacy is true only for 1, which PacketParser sets, so a device built with these
        // defaults is not legacy.
        this.mode = 7;
        this.timeout = 0x0;
        this.payload = null;
    }

    public boolean isLegacy() {
        return this.mode == 1;
    }

    public CastDevice setName(final String name) {
        if (TextUtils.isEmpty(name)) {
            this.name = "智能电视";
        } else {
            this.name = name;
        }
        return this;
    }

    public CastDevice setAddress(InetAddress address) {
        this.address = address;
        return this;
    }

    public CastDevice setPort(int port) {
        // Zero or negative ports are ignored, so the discovery port default stays.
        if (port > 0) {
            this.port = port;
        }
        return this;
    }

    public CastDevice setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public CastDevice setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public CastDevice setPayload(@Nullable DeviceConstants.DeviceInfo payload) {
        this.payload = payload;
        return this;
    }

    /**
     * Shallow: the DeviceInfo reference is shared. The copy gets its own zeroed Progress and no
     * StatusListener.
     */
    public CastDevice copy() {
        final CastDevice another = new CastDevice(this.address);
        another.name = this.name;
        another.address = this.address;
        another.port = this.port;
        another.mode = this.mode;
        another.timeout = this.timeout;
        another.payload = this.payload;
        another.flags = this.flags;
        return another;
    }

    /**
     * Package-private factory, so instances come from PacketParser rather than from outside
     * callers.
     */
    static CastDevice create(InetAddress address) {
        return new CastDevice(address);
    }

    @Override
    public boolean equals(Object obj) {
        // Port, name and mode are ignored, so replies from one host on two ports compare equal and
        // hash alike.
        return obj instanceof CastDevice && this.address.equals(((CastDevice) obj).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public Capability.Priority getPriority() {
        return Capability.Priority.HIGH;
    }

    @Override
    public void play(ResultCallback<Object> callback) {
        HttpClient.RequestDispatcher.getInstance().execute(buildSimpleUrl(10500), null, RequestConfig.DefaultExecutor.getInstance());
    }

    @Override
    public void pause(ResultCallback<Object> callback) {
        HttpClient.RequestDispatcher.getInstance().execute(buildSimpleUrl(10501), null, RequestConfig.DefaultExecutor.getInstance());
    }

    @Override
    public void stop(ResultCallback<Object> callback) {
        HttpClient.RequestDispatcher.getInstance().execute(buildSimpleUrl(10514), null, RequestConfig.DefaultExecutor.getInstance());
    }

    @Override
    public void seek(long position, ResultCallback<Object> callback) {
        // Milliseconds are truncated to whole seconds: 90500 ms gives 90, sent as param=90 with
        // operation 10502.
        int seconds = (int) (position / 1000);
        HttpClient.RequestDispatcher.getInstance().execute(buildUrl(10502, seconds), null, RequestConfig.DefaultExecutor.getInstance());
    }

    @Override
    public void getState(StateCallback callback) {
        // The cached heartbeat is shared by all devices. UdpClient stores one only when it comes
        // from the current WKRemoteDevice's address.
        final VideoHeartBeatMsg heartBeat = UdpClient.getInstance().getHeartBeat();
        if (heartBeat == null) {
            callback.onState(State.Idle);
        } else {
            callback.onState(toState(heartBeat));
        }
    }

    @Override
    public void getProgress(ProgressCallback callback) {
        final VideoHeartBeatMsg heartBeat = UdpClient.getInstance().getHeartBeat();
        if (heartBeat == null) {
            progress.position = 0;
            progress.duration = 0;
            callback.onProgress(progress);
        } else {
            // Heartbeat fields are in seconds: a currentPosition of 90 is reported as 90000.
            progress.position = heartBeat.currentPosition * 1000;
            progress.duration = heartBeat.totalDuration * 1000;
            callback.onProgress(progress);
        }
    }

    /**
     * Replaces any listener UdpClient already had, so only the most recently registered device
     * gets heartbeats.
     */
    public void register(StatusListener listener) {
        statusListener = listener;
        UdpClient.getInstance().setHeartBeatListener(this);
    }

    /**
     * Clears the UdpClient listener only while it is this device, so a device registered after
     * this one keeps it.
     */
    public void unregister() {
        statusListener = null;
        UdpClient.getInstance().clearHeartBeatListener(this);
    }

    /**
     * Example: operation 10502, param 90 and port 12104 give
     * "...:12104?action=pushvideocontrol&operation=10502&param=90".
     */
    private String buildUrl(int operation, int param) {
        return String.format(URL_FORMAT, address.getHostAddress(), String.valueOf(port), String.valueOf(operation), String.valueOf(param));
    }

    private String buildSimpleUrl(int operation) {
        return buildUrl(operation, 0);
    }

    /**
     * Play states not matched here map to Unknown.
     */
    private State toState(VideoHeartBeatMsg heartBeat) {
        VideoInfo.PlayStatus state = VideoInfo.PlayStatus.fromValue(heartBeat.playState);

        switch (state) {
            case BUFFERING:
                return State.Buffering;

            case STOPPED:
                return State.Finished;

            case PAUSED:
                return State.Paused;

            case PLAYING:{
                return State.Playing;
            }
            default:
                return State.Unknown;
        }
    }

    @Override
    public void onHeartBeat(@Nullable VideoHeartBeatMsg hb) {
        if (statusListener != null) {
            if (hb == null) {
                progress.position = 0;
                progress.duration = 0;
                statusListener.onStatusChanged(State.Finished, progress);
            } else {
                progress.position = hb.currentPosition * 1000;
                progress.duration = hb.totalDuration * 1000;
                statusListener.onStatusChanged(toState(hb), progress);
            }
        }
    }

    @Override
    public PlayerControl getControl() {
        return this;
    }


    public interface StatusListener {
        void onStatusChanged(State state, PlayerControl.Progress progress);
    }
}
