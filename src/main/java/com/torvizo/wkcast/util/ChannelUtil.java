package com.torvizo.wkcast.util;

import android.content.Context;

import com.torvizo.wkcast.AppBuildInfo;

public final class ChannelUtil {
    private ChannelUtil() {
    }

    /** The release channel this build was made for. */
    public static String getChannel(Context context) {
        return AppBuildInfo.FLAVOR;
    }
}
