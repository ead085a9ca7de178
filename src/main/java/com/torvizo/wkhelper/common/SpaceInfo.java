/*
 * Four ints (format version, version, available, total) packed as 16 big-endian bytes and read
 * back in the same order. The public constructor stamps CURRENT_VERSION as the format version,
 * while the private one lets fromBytes take that value from the data.
 */
package com.torvizo.wkhelper.common;

import java.nio.ByteBuffer;

public class SpaceInfo {

    private static int CURRENT_VERSION = 1;

    private int formatVersion;

    public int version;
    public int available;
    public int total;

    private SpaceInfo() {
    }

    public SpaceInfo(int version, int available, int total) {
        formatVersion = CURRENT_VERSION;
        this.version = version;
        this.available = available;
        this.total = total;
    }

    /**
     * Always exactly 16 bytes, one int per field in declaration order.
     */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putInt(formatVersion);
        buffer.putInt(version);
        buffer.putInt(available);
        buffer.putInt(total);
        return buffer.array();
    }

    /**
     * Fewer than 16 bytes returns null, and extra bytes are ignored. wrap sits outside the try, so
     * null data throws NullPointerException to the caller. formatVersion is read but not compared
     * with CURRENT_VERSION.
     */
    public static SpaceInfo fromBytes(byte[] data) {
        SpaceInfo info = new SpaceInfo();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        try {
            info.formatVersion = buffer.getInt();
            info.version = buffer.getInt();
            info.available = buffer.getInt();
            info.total = buffer.getInt();
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("version:")
                .append(version)
                .append(",available:")
                .append(available)
                .append(",total:")
                .append(total);
        return sb.toString();
    }


}
