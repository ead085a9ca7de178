package com.torvizo.wkcast.ad;

import com.torvizo.wkcast.config.ApiClient;
import com.torvizo.wkcast.http.okhttp.Header;
import com.torvizo.wkcast.http.okhttp.JsonHttpResponseHandler;
import com.torvizo.wkcast.net.VideoLineModel;
import com.torvizo.wkcast.net.VideoModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend's ad config: which source serves which slot. Fetched once, when a slot is first
 * asked for; a failed fetch answers "no entry" and is tried again on the next ask.
 */
public class AdConfigManager {
    public interface EntryCallback {
        void onEntry(AdEntry entry);
    }

    private static AdConfigManager instance;

    private final Map<String, AdEntry> entries = new HashMap<>();
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean loaded, loading;
    private ArrayList<VideoModel> videoRecmdList = new ArrayList<>();

    public static synchronized AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    /** The recommended videos of the last config (valid ones only), shown on the cast result page. */
    public ArrayList<VideoModel> getVideoRecmdList() {
        return videoRecmdList;
    }

    /** Answers with the slot's entry (null when the config names no source for it). */
    public void getAdEntry(final String slot, final EntryCallback callback) {
        if (loaded) {
            callback.onEntry(entries.get(slot));
            return;
        }
        waiting.add(new Runnable() {
            @Override
            public void run() {
                callback.onEntry(entries.get(slot));
            }
        });
        if (!loading) {
            loading = true;
            requestConfig();
        }
    }

    private void requestConfig() {
        ApiClient.INSTANCE.requestAdConfig(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onConfig(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onConfig(null);
            }
        });
    }

    /**
     * {data: [{position, source, id, slotType, list: [{addata, rType, ...}]}], video_recmd: [{name, cover, router, ...}]};
     * null when the fetch failed.
     */
    void onConfig(JSONObject response) {
        JSONArray data = response == null ? null : response.optJSONArray("data");
        if (data != null) {
            entries.clear();
            JSONArray videos = response.optJSONArray("video_recmd");
            videoRecmdList = videos == null ? new ArrayList<VideoModel>() : new VideoLineModel(videos).getVideoList();
            for (int i = 0; i < data.length(); i++) {
                JSONObject slot = data.optJSONObject(i);
                if (slot == null) continue;
                JSONArray list = slot.optJSONArray("list");
                AdEntry entry = new AdEntry(slot.optString("id"), slot.optString("source"), slot.optString("position"),
                        list == null ? new JSONArray() : list, slot.optInt("slotType"));
                entries.put(entry.adPosition, entry);
            }
        }
        loaded = data != null;
        loading = false;
        List<Runnable> answers = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable answer : answers) {
            answer.run();
        }
    }
}
