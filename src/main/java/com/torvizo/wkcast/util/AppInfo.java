package com.torvizo.wkcast.util;

import android.os.StatFs;

import java.io.File;

public class AppInfo {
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
