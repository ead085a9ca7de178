/*
 * Turns the integer play state from a TV's heartbeat into one of five PlayStatus constants.
 */
package com.torvizo.sdk.video;

/** The play states a TV reports in its heartbeat (VideoHeartBeatMsg.playState). */
public class VideoInfo {
    public enum PlayStatus {
        PLAYING(0), PAUSED(1), BUFFERING(2), STOPPED(3), UNKNOWN(-1);

        public final int value;

        PlayStatus(int value) {
            this.value = value;
        }

        /**
         * Any number outside the five values, for example 7, gives UNKNOWN rather than throwing an
         * exception.
         */
        public static PlayStatus fromValue(int value) {
            for (PlayStatus status : values()) {
                if (status.value == value) return status;
            }
            return UNKNOWN;
        }
    }
}
