/*
 * Process-wide holder of the current song list, created lazily with double-checked locking.
 * MusicLoader stores its sorted list through setSongs, and callers read songs by position or find
 * a position by file path. loadSongs refreshes the list in the background with no callback.
 */
package com.torvizo.wkcast.pushlocalresource;

import android.content.Context;
import android.text.TextUtils;

import com.torvizo.wkcast.pushlocalresource.entity.Mp3Info;

import java.util.List;

public class PushMusicManager {

    private static PushMusicManager instance = null;

    public static PushMusicManager getInstance() {
        if (null == instance) {
            synchronized (PushMusicManager.class) {
                if (null == instance) {
                    instance = new PushMusicManager();
                }
            }
        }
        return instance;
    }

    private PushMusicManager() {
    }

    /**
     * The same list object MusicLoader sorted; null until the first load stores one.
     */
    private List<Mp3Info> songs;

    private static final String PUSH_TYPE_KEY = "MUSIC_PUSH_TYPE";


    public List<Mp3Info> getSongs() {
        return songs;
    }

    public int getSongCount() {
        if (null != songs) {
            return songs.size();
        } else
            return 0;
    }

    /**
     * Returns null for a missing list or an index outside 0 to size - 1.
     */
    public Mp3Info getSong(int pos) {
        if (null != songs && !songs.isEmpty() && songs.size() > pos && pos >= 0) {
            return songs.get(pos);
        } else
            return null;
    }

    public void setSongs(List<Mp3Info> songs) {
        this.songs = songs;
    }

    public void loadSongs(Context context) {
        new MusicLoader().load(context, null);
    }

    /**
     * Linear scan comparing exact paths; returns the first match's index, or -1 for an empty path,
     * no list or no match.
     */
    public int indexOfPath(String path) {
        int result = -1;
        if (TextUtils.isEmpty(path))
            return result;
        if (songs != null && !songs.isEmpty()) {
            for (int i = 0; i < songs.size(); i++) {
                Mp3Info mp3 = songs.get(i);
                if (mp3 != null && path.equals(mp3.path)) {
                    result = i;
                    break;
                }
            }
        } else {
            return result;
        }

        return result;
    }
}
