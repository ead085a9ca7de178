/*
 * Holds an ad's title and description and reports whether the title, or both texts, are non-empty,
 * treating null and "" alike.
 */
package com.torvizo.wkcast.ad;

import android.text.TextUtils;

public class AdText {
    public String title;
    public String description;

    public AdText(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public boolean hasTitle() {
        return !TextUtils.isEmpty(this.title);
    }

    public boolean hasTitleAndDescription() {
        return !TextUtils.isEmpty(this.title) && !TextUtils.isEmpty(this.description);
    }
}
