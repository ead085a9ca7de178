package com.torvizo.wkcast.device.impl.wkremote;

import android.support.annotation.Nullable;

import com.torvizo.wkhelper.common.Constants;
import com.torvizo.wkhelper.common.DeviceConstants;
import com.torvizo.wkhelper.common.PacketUtils;
import com.torvizo.wkhelper.common.ProtocolMessage;

import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Turns a received ProtocolMessage into a CastDevice. Returns null only when the message has no
 * sender address.
 */
public class PacketParser {
    @Nullable
    public static CastDevice parse(ProtocolMessage msg) {

        final InetAddress address = msg.getAddress();

        if (address == null) {
            return null;
        }

        final CastDevice device = CastDevice.create(address)
                .setPort(msg.getSourcePort())
                .setMode(1);
        // the header's high word 1321 marks a header that carries the value in its low word
        if (PacketUtils.getHighWord(msg.getHeader()) == PacketUtils.MAGIC_PREFIX) {
            device.setTimeout(PacketUtils.getLowWord(msg.getHeader()));
        } else {
            // Without the 1321 marker the value falls back to 30, which is below the 38
            // threshold, so the payload is read as a plain name.
            device.setTimeout(Constants.TIMEOUT_SECONDS);
        }
        if (msg.getPayloadLength() > 0) {
            // At 38 or above the payload is parsed as DeviceInfo. Below that it is taken as
            // raw UTF-8 name bytes.
            if (device.timeout >= DeviceConstants.DEVICE_INFO_HEADER_SIZE) {
                // deviceInfo
                final DeviceConstants.DeviceInfo deviceInfo = DeviceConstants.DeviceInfo.fromBytes(msg.getPayload());
                device.setName(deviceInfo.deviceName);
                device.setPayload(deviceInfo);
            } else {
                // An empty decoded name makes setName fall back to its default label.
                device.setName(new String(msg.getPayload(), Charset.forName("UTF-8")));
            }
        }
        return device;
    }
}
