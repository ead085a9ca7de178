/*
 * Writes the app's events and page starts and ends to the log under one tag. Cast diagnostics are
 * held in static fields. Only setErrorMessage writes the failure event, so the error code and
 * failed url must be set before it is called.
 */
package com.torvizo.wkcast.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Event and page statistics of the whole app. Each event is written to the log; the cast
 * diagnostics (url, error code, message) go with the next failed cast event.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    /**
     * Set by both onCastVideo and setCastUrl. None of these fields is ever cleared, so old values
     * carry over into the next failure event.
     */
    private static String castUrl;
    private static String failedUrl;
    private static int errorCode;
    private static String errorMessage;

    private Analytics() {
    }

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, null);
    }

    public static void onEvent(Context context, String eventId, String label) {
        // Prints "eventId: label", or the event id alone when there is no label.
        Log.i(TAG, label == null ? eventId : eventId + ": " + label);
    }

    public static void onPageStart(Context context, String pageName) {
        Log.i(TAG, "page start: " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.i(TAG, "page end: " + pageName);
    }

    public static void onCastVideo(String url) {
        castUrl = url;
        onEvent(null, "cast_video", url);
    }

    public static void recordVideoPush(String url) {
        onEvent(null, "video_push", url);
    }

    public static void setCastUrl(String url) {
        castUrl = url;
    }

    public static void setFailedUrl(String url) {
        failedUrl = url;
    }

    public static void setErrorCode(int code) {
        errorCode = code;
    }

    public static void setErrorMessage(String message) {
        errorMessage = message;
        // After setErrorCode(5) and setFailedUrl("u"), calling setErrorMessage("m") logs
        // "cast_failed: code 5, m, url u (cast …)", where the part in brackets is the current
        // castUrl.
        onEvent(null, "cast_failed", "code " + errorCode + ", " + message + ", url " + failedUrl + " (cast " + castUrl + ")");
    }
}
