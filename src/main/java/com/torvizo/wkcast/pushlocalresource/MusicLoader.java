/*
 * Loads local songs off the calling thread and groups them into letter sections for a callback.
 * load starts a LoadTask unless one from the same loader is still running. The task's constructor
 * sets that guard and onPostExecute clears it. The background step gets songs from MusicLibrary,
 * sorts them, groups them by sortLetter, sorts the section names and stores the full sorted list
 * in PushMusicManager.
 */
package com.torvizo.wkcast.pushlocalresource;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.torvizo.wkcast.WkAsyncTask;
import com.torvizo.wkcast.pushlocalresource.entity.Mp3Info;
import com.torvizo.wkcast.util.PushResourceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MusicLoader {
    /**
     * Non-null while a load started by this instance is running; each MusicLoader has its own
     * guard.
     */
    private LoadTask task;

    /**
     * Callers may pass null to load without a callback, as PushMusicManager.loadSongs does.
     */
    public interface Callback {
        public void onLoadStart();

        public void onLoadEmpty();

        public void onLoaded(HashMap<String, ArrayList<Mp3Info>> sections, List<String> sectionTitles);
    }

    public void load(Context context, Callback callback) {
        if(task != null) {
            return;
        }
        new LoadTask(context, callback).executeOnPool();
    }

    private class LoadTask extends WkAsyncTask<Void, Void, HashMap<String, ArrayList<Mp3Info>>> {
        private Callback callback;
        /**
         * Section names in first-seen order; they are sorted at the end and this same list is
         * passed to onLoaded.
         */
        private List<String> sectionNames = new ArrayList<String>();
        private Context context;

        public LoadTask(Context context, Callback callback) {
            super();
            this.callback = callback;
            this.context = context;
            task = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null)
                callback.onLoadStart();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected HashMap<String, ArrayList<Mp3Info>> doInBackground(Void... params) {
            HashMap<String, ArrayList<Mp3Info>> songs = new HashMap<String, ArrayList<Mp3Info>>();
            List<Mp3Info> mp3Infos = MusicLibrary.queryLocalSongs(context);
            // With no songs the map stays empty, onPostExecute reports onLoadEmpty, and
            // PushMusicManager keeps its previous list.
            if (mp3Infos == null || mp3Infos.size() <= 0) {
            } else {
                // Sorting first fixes the song order within each section; the sections themselves
                // are put in letter order below.
                Collections.sort(mp3Infos, new PushResourceComparator());
                sectionNames.clear();
                // Walking the sorted list appends each section's songs in sorted order; a new
                // letter creates its list and records its name once.
                for (int i = 0; i < mp3Infos.size(); i++) {
                    Mp3Info child = mp3Infos.get(i);
                    if (songs.containsKey(child.sortLetter)) {
                        ArrayList<Mp3Info> childs = songs.get(child.sortLetter);
                        if (childs != null)
                            songs.get(child.sortLetter).add(child);
                    } else {
                        ArrayList<Mp3Info> childs = new ArrayList<Mp3Info>();
                        childs.add(child);
                        sectionNames.add(child.sortLetter);
                        songs.put(child.sortLetter, childs);
                    }
                }
                Collections.sort(sectionNames);
                PushMusicManager.getInstance().setSongs(mp3Infos);
            }
            return songs;
        }

        @Override
        protected void onPostExecute(HashMap<String, ArrayList<Mp3Info>> result) {
            if (callback != null) {
                if (result.isEmpty()) {
                    callback.onLoadEmpty();
                } else {
                    callback.onLoaded(result, sectionNames);
                }
            }
            // Clearing the guard lets the next load call start a new task.
            task = null;
        }
    }
}
