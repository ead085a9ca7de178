/* Stand-in for the GDT ad SDK (com.qq.e, not served): one plain placeholder native ad made from the request. */
package com.qq.e.ads.nativ;

public class NativeUnifiedADData {
    private final String posId;
    private final String imageUrl;

    public NativeUnifiedADData(String posId, String imageUrl) {
        this.posId = posId;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return "Ad " + posId;
    }

    public String getDesc() {
        return "Placeholder ad for slot " + posId;
    }

    public String getIconUrl() {
        return imageUrl;
    }

    public String getImgUrl() {
        return imageUrl;
    }

    /** The placeholder is a plain web ad, not an app download. */
    public boolean isAppAd() {
        return false;
    }

    public int getAppStatus() {
        return 0;
    }

    public int getProgress() {
        return 0;
    }
}
