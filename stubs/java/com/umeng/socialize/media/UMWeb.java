/* Stand-in for Umeng's shared web page (com.umeng.socialize, not served). */
package com.umeng.socialize.media;

public class UMWeb {
    public final String url;
    public String title;
    public String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * setThumb ignores its argument in this stub and keeps no thumbnail, unlike Umeng's UMWeb,
     * which stores the thumbnail it is given for the shared card.
     */
    public void setThumb(String thumb) {
    }
}
