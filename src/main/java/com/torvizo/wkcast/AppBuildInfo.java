/*
 * Holds fixed constants for this build: application id, build type, flavor, version code and name,
 * and the debug and analytics switches.
 */
package com.torvizo.wkcast;

public final class AppBuildInfo {
    public static final String APPLICATION_ID = "com.torvizo.wkcast";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "inland";
    public static final int VERSION_CODE = 160;
    public static final String VERSION_NAME = "1.6.0.4";
    public static final boolean DEBUG = false;
    public static final boolean ENABLE_ANALYTICS = false;
}
