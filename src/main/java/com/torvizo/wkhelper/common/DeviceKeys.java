/*
 * String keys that name device properties and switches. They sit in an interface so an
 * implementing class can use them without qualification.
 */
package com.torvizo.wkhelper.common;

public interface DeviceKeys {
    public static final String KEY_DEVICE_MODEL = "device_model";
    public static final String KEY_DEVICE_HOST = "device_host";
    public static final String KEY_DEVICE_OPEN_ROOT = "device_open_root";
    public static final String KEY_DEVICE_OPEN_ADB = "device_open_adb";
    public static final String KEY_DEVICE_TV_VERSION = "device_tv_version";
    public static final String KEY_DEVICE_TV_CHANNEL = "device_tv_channel";
    /**
     * Matching uses the literal value, whose spelling differs from the constant name, so the two
     * are not interchangeable.
     */
    public static final String KEY_DEVICE_CURRENT_PROTOCOL = "device_current_protocal";
    public static final String KEY_DEVICE_SCREENSHOT_TYPE = "device_screenshot_type";
    public static final String KEY_EYEMODE_SWITCHER = "eyemode_switcher";
    public static final String KEY_EYEMODE_PROGRESS = "eyemode_progress";

}
