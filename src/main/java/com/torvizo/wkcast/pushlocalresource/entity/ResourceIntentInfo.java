package com.torvizo.wkcast.pushlocalresource.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One file type of the file scan's list (assets/pushfiletype.json, not shipped: nothing starts that scan). */
public class ResourceIntentInfo {
    public String typeName;
    public List<String> mimeTypes = new ArrayList<String>();

    public ResourceIntentInfo(JSONObject json) {
        typeName = json.optString("typeName");
        JSONArray types = json.optJSONArray("mimeTypes");
        for (int i = 0; types != null && i < types.length(); i++) {
            mimeTypes.add(types.optString(i));
        }
    }
}
