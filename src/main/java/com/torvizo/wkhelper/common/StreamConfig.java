/*
 * Holds a stream URL with a label and a stream type, where the type starts as MODE_DEFAULT and can
 * be changed through the setter.
 */
package com.torvizo.wkhelper.common;

public class StreamConfig {

    public static final int MODE_DEFAULT = 0x1000;

    public static final int MODE_ALT = 0x1001;

    public StreamConfig(String url) {
        this.url = url;
    }

    int mode = MODE_DEFAULT;

    /**
     * Field initializers run in declaration order before the constructor body, so this copies
     * mode, which is MODE_DEFAULT at that point.
     */
    public int streamType = mode;
    public String label = "";
    public String url;

    public void setStreamType(int type) {
        this.streamType = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
