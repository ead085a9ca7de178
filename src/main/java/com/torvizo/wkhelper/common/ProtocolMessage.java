package com.torvizo.wkhelper.common;

import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * One UDP packet of the TV protocol, for the phone and the TV alike. Its framing, big-endian like
 * the other records: int header, int command, int seq, int sourcePort (the sender's HTTP port),
 * int payloadLength, then the payload. Bytes after the payload (a reused receive buffer) are
 * ignored. The address and port are the destination of a sent packet, the sender of a received one.
 */
public class ProtocolMessage {
    public static final int FRAME_SIZE = 20;

    private final InetAddress address;
    private final int port;
    private int header = PacketUtils.combineWords(PacketUtils.MAGIC_PREFIX, DeviceConstants.DEVICE_INFO_HEADER_SIZE);
    private int command;
    private int seq;
    private int sourcePort;
    private byte[] payload = new byte[0];

    private ProtocolMessage(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public static ProtocolMessage create(InetAddress address, int port) {
        return new ProtocolMessage(address, port);
    }

    /** Reads a received packet; null when the bytes do not hold a whole frame. */
    public static ProtocolMessage create(InetAddress address, int port, byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            ProtocolMessage msg = new ProtocolMessage(address, port);
            msg.header = buffer.getInt();
            msg.command = buffer.getInt();
            msg.seq = buffer.getInt();
            msg.sourcePort = buffer.getInt();
            int length = buffer.getInt();
            if (length < 0) return null;
            msg.payload = new byte[length];
            buffer.get(msg.payload);
            return msg;
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(FRAME_SIZE + payload.length).putInt(header).putInt(command).putInt(seq)
                .putInt(sourcePort).putInt(payload.length).put(payload).array();
    }

    public void recycle() {
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public int getHeader() {
        return header;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(int sourcePort) {
        this.sourcePort = sourcePort;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getPayloadLength() {
        return payload.length;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
