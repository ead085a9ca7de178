package com.torvizo.wkcast.util;

import android.os.StatFs;

import java.io.File;

public class AppInfo {
    /** The address LocalHttpServer gives the TV for this phone: a setting (the Wi-Fi address on a phone; 127.0.0.1 here). */
    public static String localIpAddress = "127.0.0.1";

    public static String getLocalIpAddress(boolean useIPv4) {
        return localIpAddress;
    }

    /** A fixed-length key for a song's identifying text. */
    public static String buildKey(String text) {
        return Miscellaneous.string2md5(text);
    }

    /** Free space in MB on the storage holding path (or its nearest existing folder). */
    public static long getAvailableSpace(String path) {
        File dir = new File(path);
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return 0;
        }
        return new StatFs(dir.getPath()).getAvailableBytes() / (1024 * 1024);
    }
}
