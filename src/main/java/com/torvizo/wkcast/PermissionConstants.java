/*
 * Groups four custom permission names, each built on the application id, for push messages,
 * cloud-to-device messages, a push receiver and an ad SDK.
 */
package com.torvizo.wkcast;

/**
 * Permission constants to be used by the application
 */
public final class PermissionConstants {

    public static final class PushPermissions {

        public static final String PUSH_MESSAGE_PERMISSION = "com.torvizo.wkcast.push.permission.MESSAGE";
        public static final String C2D_MESSAGE_PERMISSION = "com.torvizo.wkcast.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE_PERMISSION = "com.torvizo.wkcast.permission.MIPUSH_RECEIVE";
        public static final String TT_PANGOLIN_PERMISSION = "com.torvizo.wkcast.openadsdk.permission.TT_PANGOLIN";
    }
}
