/*
 * Lazily loads a JSON asset and keeps it in one shared instance, and offers a helper that replaces
 * characters outside printable ASCII. getWebsiteJson reads the asset through readJsonAsset on
 * first use and caches the result. That result is an empty JSONObject whenever the read or the
 * parse fails.
 */
package com.torvizo.wkcast.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsiteConfig {

    private static WebsiteConfig instance;

    private final static String WEBSITE_JSON_FILE = "website.json";
    private final static String WEBSITE_EN_JSON_FILE = "website_en.json";

    private WebsiteConfig() {
    }

    public static WebsiteConfig getInstance() {
        if (instance == null) {
            synchronized (WebsiteConfig.class) {
                if (instance == null) {
                    instance = new WebsiteConfig();
                }
            }
        }
        return instance;
    }

    private JSONObject websiteJson;

    public JSONObject getWebsiteJson(Context context) {
        // The first result is kept even when empty, so a first call with a null context or an
        // unreadable asset leaves an empty object for all later calls.
        if (websiteJson == null) {
            websiteJson = readJsonAsset(context, WEBSITE_JSON_FILE);
        }
        return websiteJson;
    }

    private JSONObject readJsonAsset(Context context, String fileName) {
        if (context == null) {
            return new JSONObject();
        }

        StringBuilder builder = new StringBuilder();
        String line;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(fileName)));
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so line breaks in the asset are dropped.
                builder.append(line);
            }
        } catch (IOException e) {
            // do nothing
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        // An IOException part way through leaves the text read so far, and that text is parsed
        // here; text that is not valid JSON yields an empty object.
        try {
            return new JSONObject(builder.toString());
        } catch (JSONException ignored) {
        }
        return new JSONObject();
    }

    /**
     * Returns value itself when every code point is in 32..126. From the first code point outside
     * that range on, each such code point is replaced by '?' before it reaches the Buffer. A surrogate
     * pair counts as one code point.
     */
    public static String replaceNonAscii(String value){
        // value must not be null. For "héllo", 'h' is kept, 'é' at index 1 starts the Buffer with
        // "h", and the result is "h?llo". An empty string, or one of only printable ASCII, is
        // returned as the same object.
        final int end = value.length();
        for (int i = 0; i < end;) {
            final int cp = value.codePointAt(i);
            if (!(cp > 31 && cp < 0x7F)) {
                Buffer escaper = new  Buffer();
                escaper.writeUtf8(value, 0, i);
                int nextCp;
                for (; i < end; i += Character.charCount(nextCp)) {
                    nextCp = value.codePointAt(i);
                    escaper.writeUtf8CodePoint(nextCp > 31 && nextCp < 0x7F ? nextCp : '?');
                }
                return escaper.readUtf8();
            }
            i += Character.charCount(cp);
        }
        return value;
    }
}
