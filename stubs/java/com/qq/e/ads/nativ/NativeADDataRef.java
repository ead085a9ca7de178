/* Stand-in for the GDT ad SDK (com.qq.e, not served), older native API: one placeholder ad made from the request. */
package com.qq.e.ads.nativ;

import android.view.View;

public class NativeADDataRef {
    private final String posId;
    private final String imageUrl;

    public NativeADDataRef(String posId, String imageUrl) {
        this.posId = posId;
        this.imageUrl = imageUrl;
    }

    public void onExposured(View view) {
    }

    public void onClicked(View view) {
    }

    public String getIconUrl() {
        return imageUrl;
    }

    public String getImgUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return "Ad " + posId;
    }

    public String getDesc() {
        return "Placeholder ad for slot " + posId;
    }

    public boolean isAPP() {
        return false;
    }
}
