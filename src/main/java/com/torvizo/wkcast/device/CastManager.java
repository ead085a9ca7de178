/*
 * Keeps the app's casting state in one DeviceManager: the device chosen to cast to, the devices
 * found so far, and the registered media control. Choosing a WKRemoteDevice registers the manager
 * for that device's status updates. Each update is turned into a PlayingStatus and passed to every
 * media status listener. Player sends play, pause and seek to the current WKRemoteDevice when
 * there is one, else to the registered MediaControl. DeviceStore holds the found devices and runs
 * its listeners after each add or remove.
 */
package com.torvizo.wkcast.device;

import android.content.Context;

import com.cast.player.control.PlayerControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.config.ServiceDescription;
import com.torvizo.wkcast.device.discover.CastListener;
import com.torvizo.wkcast.device.discover.Device;
import com.torvizo.wkcast.device.impl.connectsdk.ConnectDevice;
import com.torvizo.wkcast.device.impl.wkremote.CastDevice;
import com.torvizo.wkcast.device.impl.wkremote.WKRemoteDevice;
import com.torvizo.wkcast.device.media.Media;
import com.torvizo.wkcast.device.media.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the one device manager. */
public class CastManager {

    /**
     * The current device, the store of found devices, the media control of the current DLNA/AirPlay
     * service, the status listeners fed by the current TV's heartbeats, and the player that drives it.
     */
    public static class DeviceManager implements CastDevice.StatusListener {
        private static final DeviceManager instance = new DeviceManager();

        /**
         * Null until setCurrentDevice is called. While it is null, cast does nothing and
         * isConnected is false.
         */
        private Device currentDevice;
        private final DeviceStore deviceStore = new DeviceStore();
        private final MediaControlManager mediaControlManager = new MediaControlManager();
        /**
         * getServiceHistory hands out this list itself, not a copy.
         */
        private final List<CastDevice> serviceHistory = new ArrayList<>();
        /**
         * Copy-on-write, so a listener added during a heartbeat is not seen by the loop already
         * running.
         */
        private final List<MediaStatusListener> mediaStatusListeners = new CopyOnWriteArrayList<>();
        private final Player player = new Player();

        public static DeviceManager getInstance() {
            return instance;
        }

        public Device getCurrentDevice() {
            return currentDevice;
        }

        /** A TV helper that becomes current gets its heartbeats delivered here. */
        public void setCurrentDevice(Device device) {
            // Only a change of device unregisters the old service. Setting the same WKRemoteDevice
            // again skips unregister and registers once more.
            if (currentDevice instanceof WKRemoteDevice && currentDevice != device) {
                ((WKRemoteDevice) currentDevice).getWkService().unregister();
            }
            currentDevice = device;
            if (device instanceof WKRemoteDevice) {
                ((WKRemoteDevice) device).getWkService().register(this);
            }
        }

        public boolean isConnected(Context context) {
            return currentDevice != null && currentDevice.isConnected();
        }

        public void cast(Media media, Context context, CastListener listener, String statKey) {
            // With no device, the listener is never called.
            if (currentDevice == null) return;
            // Only video passes statKey on; any other Media goes to castMedia without it.
            if (media instanceof Video) {
                currentDevice.castVideo(context, (Video) media, listener, statKey);
            } else {
                currentDevice.castMedia(context, media, listener);
            }
        }

        public DeviceStore getDeviceStore() {
            return deviceStore;
        }

        public MediaControlManager getMediaControlManager() {
            return mediaControlManager;
        }

        public List<CastDevice> getServiceHistory() {
            return serviceHistory;
        }

        public void addMediaStatusListener(MediaStatusListener listener) {
            mediaStatusListeners.add(listener);
        }

        public Player getPlayer() {
            return player;
        }

        @Override
        public void onStatusChanged(PlayerControl.State state, PlayerControl.Progress progress) {
            // Playing and Buffering both count as PLAYING and Finished as STOPPED; any other state
            // resets to INIT.
            switch (state) {
                case Playing:
                case Buffering:
                    player.status = PlayingStatus.PLAYING;
                    break;
                case Paused:
                    player.status = PlayingStatus.PAUSED;
                    break;
                case Finished:
                    player.status = PlayingStatus.STOPPED;
                    break;
                default:
                    player.status = PlayingStatus.INIT;
            }
            for (MediaStatusListener listener : mediaStatusListeners) {
                // Each listener gets the new status with the heartbeat's position and duration;
                // the last argument is always false here.
                listener.onMediaHeartBeat(player.status, progress.position, progress.duration, false);
            }
        }

        /** Drives the current TV helper, else the registered DLNA/AirPlay media control. */
        public class Player {
            private PlayingStatus status = PlayingStatus.INIT;

            public PlayingStatus getStatus() {
                return status;
            }

            public void play() {
                // A WKRemoteDevice as current device takes precedence even when a MediaControl is
                // registered. With neither, the call does nothing.
                if (currentDevice instanceof WKRemoteDevice) ((WKRemoteDevice) currentDevice).getWkService().play(null);
                else if (mediaControlManager.control != null) mediaControlManager.control.play();
            }

            public void pause() {
                if (currentDevice instanceof WKRemoteDevice) ((WKRemoteDevice) currentDevice).getWkService().pause(null);
                else if (mediaControlManager.control != null) mediaControlManager.control.pause();
            }

            public void seek(long ms) {
                if (currentDevice instanceof WKRemoteDevice) ((WKRemoteDevice) currentDevice).getWkService().seek(ms, null);
                else if (mediaControlManager.control != null) mediaControlManager.control.seek(ms);
            }
        }
    }

    public static class MediaControlManager {
        /**
         * Null until register is called; each register replaces the previous control.
         */
        private MediaControl control;

        public void register(MediaControl control) {
            this.control = control;
        }
    }

    /** The devices found so far; listeners hear of each change. */
    public static class DeviceStore {
        private final List<Device> devices = new CopyOnWriteArrayList<>();
        private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

        public List<Device> getDevices() {
            return devices;
        }

        public Device find(ServiceDescription description) {
            for (Device device : devices) {
                // Matches by identity of the ServiceDescription, not by equals. The first match is
                // returned, or null when there is none.
                if (device instanceof ConnectDevice
                        && ((ConnectDevice) device).getMainDeviceService().getServiceDescription() == description) {
                    return device;
                }
            }
            return null;
        }

        public Device find(CastDevice service) {
            for (Device device : devices) {
                // Matches on equal address strings of the two services.
                if (device instanceof WKRemoteDevice
                        && ((WKRemoteDevice) device).getWkService().address.equals(service.address)) {
                    return device;
                }
            }
            return null;
        }

        public void add(Device device) {
            // A device already held (by equals) is ignored, and no listener runs.
            if (devices.contains(device)) return;
            devices.add(device);
            // Listeners run on the caller's thread, after the device is in the list.
            for (Runnable listener : listeners) listener.run();
        }

        public void remove(Device device) {
            // Listeners run even when the device was not in the list.
            devices.remove(device);
            for (Runnable listener : listeners) listener.run();
        }

        public void addListener(Runnable listener) {
            listeners.add(listener);
        }

        public void removeListener(Runnable listener) {
            listeners.remove(listener);
        }
    }
}
