/*
 * Holds an app's display name, package name, version name and version code, and converts them to
 * and from a length-prefixed big-endian byte layout. toBytes writes each string as a 4-byte UTF-8
 * byte count followed by its bytes, in the order app name, package name, version name, and then
 * writes the version code as an int; fromBytes reads back in that same order. The setters turn
 * null into "", so toBytes can encode every string without a null check. The three private length
 * fields are overwritten by every toBytes or fromBytes call and hold the counts of the last one.
 */
package com.torvizo.wkhelper.common;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * AppInfo
 */
public class AppInfo {

    /**
     * Exclusive bound used by fromBytes. A length from 1 to 254 is decoded, and any other length
     * leaves the string "".
     */
    private static final int MAX_STRING_LENGTH = 255;
    private static final int INT_SIZE = 4;
    public String appName = "";
    public String packageName = "";
    public String versionName = "";
    public int versionCode = 0;
    private int appNameLength;
    private int packageNameLength;
    private int versionNameLength;

    public AppInfo() {}

    public void setAppName(String appName) {
        if (appName == null) {
            this.appName = "";
        } else {
            this.appName = appName;
        }
    }

    public void setPackageName(String packageName) {
        if (packageName == null) {
            this.packageName = "";
        } else {
            this.packageName = packageName;
        }
    }

    public void setVersionName(String versionName) {
        if (versionName == null) {
            this.versionName = "";
        } else {
            this.versionName = versionName;
        }
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public byte[] toBytes() {
        // The prefix counts UTF-8 bytes, not characters, so a single CJK character adds 3 to its
        // length.
        byte[] app = appName.getBytes(Charset.forName("UTF-8"));
        appNameLength = app.length;
        byte[] pkg = packageName.getBytes(Charset.forName("UTF-8"));
        packageNameLength = pkg.length;
        byte[] ver = versionName.getBytes(Charset.forName("UTF-8"));
        versionNameLength = ver.length;

        // INT_SIZE * 4 covers the three length prefixes and the version code. The extra INT_SIZE
        // is never written, so the array ends in four zero bytes, which fromBytes ignores.
        // Example: "A", "b", "1" gives 3 + 16 + 4 = 23 bytes.
        int bodySize = appNameLength + versionNameLength + packageNameLength + INT_SIZE * 4 + INT_SIZE;
        ByteBuffer buffer = ByteBuffer.allocate(bodySize);
        buffer.putInt(appNameLength);
        buffer.put(app);
        buffer.putInt(packageNameLength);
        buffer.put(pkg);
        buffer.putInt(versionNameLength);
        buffer.put(ver);
        buffer.putInt(versionCode);
        return buffer.array();
    }

    /**
     * Unlike DeviceInfo.fromBytes, nothing is caught here. A truncated array throws
     * BufferUnderflowException to the caller (IllegalArgumentException when a skipped string of
     * 255 bytes or more runs past its end), and trailing bytes are ignored.
     */
    public static AppInfo fromBytes(byte[] data) {
        AppInfo info = new AppInfo();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        info.appNameLength = buffer.getInt();
        // A zero or negative length consumes no bytes, so the next getInt reads the bytes straight
        // after the prefix.
        if (info.appNameLength < MAX_STRING_LENGTH && info.appNameLength > 0) {
            byte[] name = new byte[info.appNameLength];
            buffer.get(name);
            info.appName = new String(name, Charset.forName("UTF-8"));
        } else if (info.appNameLength >= MAX_STRING_LENGTH) {
            // The oversized bytes are stepped over rather than decoded, which keeps the following
            // prefixes aligned.
            buffer.position(buffer.position() + info.appNameLength);
        }
        info.packageNameLength = buffer.getInt();
        if (info.packageNameLength < MAX_STRING_LENGTH &&info.packageNameLength > 0) {
            byte[] pkg = new byte[info.packageNameLength];
            buffer.get(pkg);
            info.packageName = new String(pkg, Charset.forName("UTF-8"));
        } else if (info.packageNameLength >= MAX_STRING_LENGTH) {
            buffer.position(buffer.position() + info.packageNameLength);
        }
        info.versionNameLength = buffer.getInt();
        if (info.versionNameLength < MAX_STRING_LENGTH && info.versionNameLength > 0) {
            byte[] ver = new byte[info.versionNameLength];
            buffer.get(ver);
            info.versionName = new String(ver, Charset.forName("UTF-8"));
        } else if (info.versionNameLength >= MAX_STRING_LENGTH) {
            buffer.position(buffer.position() + info.versionNameLength);
        }
        // The version code comes last, after all three strings, to mirror the write order in
        // toBytes.
        info.versionCode = buffer.getInt();
        return info;
    }


    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("app info : ").append("\n");
        sb.append("appName: ").append(appName).append("\n");
        sb.append("PackageName: ").append(packageName).append("\n");
        sb.append("VersionName: ").append(versionName).append("\n");
        sb.append("VersionCode: ").append(versionCode).append("\n");
        return sb.toString();
    }
}
