/*
 * Enums that pair wire text with result values. Each string-backed enum overrides toString to
 * return its text, and its fromText scans values() for an exact, case-sensitive match. When
 * nothing matches, fromText returns a fixed fallback: UNKNOWN for PresenceStatus and ProbeResult,
 * and ERROR for the other string enums. LaunchType does the same with int codes, falling back to
 * NONE.
 */
package com.torvizo.wkhelper.common;

public class StatusCodes {
    public enum PresenceStatus {
        SUCCESS("success"),
        ABSENT("absent"),
        /**
         * 未知
         */
        UNKNOWN(""),
        ;

        private final String str;

        PresenceStatus(String s) {
            str = s;
        }

        public String toString() {
            return str;
        }

        /**
         * "" matches UNKNOWN directly, and null equals no text, so it also ends at UNKNOWN.
         */
        public static PresenceStatus fromText(String text) {
            for (PresenceStatus r : values()) {
                if (r.toString().equals(text)) {
                    return r;
                }
            }
            return PresenceStatus.UNKNOWN;
        }
    }

    public enum InstallResult {
        /**
         * 成功
         */
        SUCCESS("success"),
        /**
         * 成功并支持
         */
        SUCCESSANDSUPPORT("success_and_support"),
        /**
         * ABSENT shares its text with PresenceStatus.ABSENT, but each fromText returns only its
         * own enum.
         */
        ABSENT("absent"),
        /**
         * 正在安装
         */
        INSTALLING("installing"),
        /**
         * 未安装
         */
        NOT_INSTALLED("not_installed"),
        /**
         * 一般错误
         */
        ERROR("error"),
        /**
         * 拒绝
         */
        DENIED("denied"),
        ;

        private final String str;

        InstallResult(String s) {
            str = s;
        }

        public String toString() {
            return str;
        }

        /**
         * Unrecognised text maps to ERROR, so it cannot be told apart from a real "error" reply.
         */
        public static InstallResult fromText(String text) {
            for (InstallResult r : values()) {
                if (r.toString().equals(text)) {
                    return r;
                }
            }
            return InstallResult.ERROR;
        }
    }

    /**
     * The ERROR text "url error" is also used by ApkOpenResult.ERROR and ApkInstallResult.ERROR.
     */
    public enum LaunchResult {
        /**
         * 启动成功!
         */

        SUCCESS("open_success"),
        /**
         * 正在安装
         */
        INSTALLING("install_ing"),
        /**
         * 参数错误
         */
        ERROR("url error"),

        ;

        private final String str;

        LaunchResult(String s) {
            str = s;
        }

        public String toString() {
            return str;
        }

        public static LaunchResult fromText(String text) {
            for (LaunchResult r : values()) {
                if (r.toString().equals(text)) {
                    return r;
                }
            }
            return LaunchResult.ERROR;
        }
    }

    /**
     * ApkOpenResult and ApkInstallResult use identical texts, so the same string parses to the
     * matching constant in either enum.
     */
    public enum ApkOpenResult {
        /**
         * 成功
         */
        SUCCESS("success"),
        /**
         * 未安装apk
         */
        INSTALL("install"),
        /**
         * 错误
         */
        ERROR("url error"),;

        private final String str;

        ApkOpenResult(String s) {
            str = s;
        }

        public String toString() {
            return str;
        }

        public static ApkOpenResult fromText(String text) {
            for (ApkOpenResult r : values()) {
                if (r.toString().equals(text)) {
                    return r;
                }
            }
            return ApkOpenResult.ERROR;
        }
    }

    public enum ApkInstallResult {
        /**
         * 成功
         */
        SUCCESS("success"),
        /**
         * 未安装apk
         */
        INSTALL("install"),
        /**
         * 错误
         */
        ERROR("url error"),;

        private final String str;

        ApkInstallResult(String s) {
            str = s;
        }

        public String toString() {
            return str;
        }

        public static ApkInstallResult fromText(String text) {
            for (ApkInstallResult r : values()) {
                if (r.toString().equals(text)) {
                    return r;
                }
            }
            return ApkInstallResult.ERROR;
        }
    }

    public enum ProbeResult {
        /**
         * 未知响应
         */
        UNKNOWN(""),
        /**
         * 失败
         */
        FAILURE("failure"),
        /**
         * The text, not the constant name, is what matches: "success_installed" parses to
         * SUCCESS_UNINSTALLED.
         */
        SUCCESS_UNINSTALLED("success_installed"),
        SUCCESS_NORMAL("success"),
        ;

        private final String str;

        ProbeResult(String s) {
            str = s;
        }

        public String toString() {
            return str;
        }

        /**
         * Matching is exact, so "Success" and null both fall through to UNKNOWN.
         */
        public static ProbeResult fromText(String text) {
            for (ProbeResult r : values()) {
                if (r.toString().equals(text)) {
                    return r;
                }
            }
            return ProbeResult.UNKNOWN;
        }
    }

    public enum PlaybackStatus {
        /**
         * 播放中
         */
        SUCCESS("success"),
        /**
         * 未播放
         */
        NOTPLAYING("notplaying"),
        /**
         * 错误
         */
        ERROR("error"),

        ;

        private final String str;

        PlaybackStatus(String s) {
            str = s;
        }

        public String toString() {
            return str;
        }

        public static PlaybackStatus fromText(String text) {
            for (PlaybackStatus r : values()) {
                if (r.toString().equals(text)) {
                    return r;
                }
            }
            // Any unmatched text, including null, is reported as ERROR.
            return PlaybackStatus.ERROR;
        }
    }

    public enum LaunchType {
        /**
         * 什么都没有
         */
        NONE(0),
        /**
         * 启动Activity
         */
        START_ACTIVITY(1),
        /**
         * 发送广播
         */
        SEND_BROADCAST(2),
        /**
         * 启动Service
         */
        START_SERVICE(3)
        ;

        private final int code;

        LaunchType(int i) {
            code = i;
        }

        public int getCode() {
            return code;
        }

        /**
         * Code 0 and any code without a constant both return NONE.
         */
        public static LaunchType fromCode(int code) {
            for (LaunchType r : values()) {
                if (r.getCode() == code) {
                    return r;
                }
            }
            return LaunchType.NONE;
        }

    }
}
