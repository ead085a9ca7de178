/* Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk, not served): an ad image. */
package com.bytedance.sdk.openadsdk;

public class TTImage {
    private final String url;

    public TTImage(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return url;
    }
}
