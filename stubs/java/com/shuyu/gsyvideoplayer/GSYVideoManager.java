/* Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer, not served): keeps the players' media players to release them. */
package com.shuyu.gsyvideoplayer;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {
    /** The media players not yet released. */
    public static final List<MediaPlayer> PLAYERS = new ArrayList<>();

    public static void releaseAllVideos() {
        for (MediaPlayer player : PLAYERS) player.release();
        PLAYERS.clear();
    }
}
