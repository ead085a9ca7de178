/* Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk, not served): one placeholder native ad made from the request. */
package com.bytedance.sdk.openadsdk;

import java.util.Collections;
import java.util.List;

public class TTNativeAd {
    private final String codeId;
    private final TTImage image;

    public TTNativeAd(String codeId, String imageUrl) {
        this.codeId = codeId;
        this.image = new TTImage(imageUrl);
    }

    public TTImage getIcon() {
        return image;
    }

    public List<TTImage> getImageList() {
        return Collections.singletonList(image);
    }

    public String getTitle() {
        return "Ad " + codeId;
    }

    public String getDescription() {
        return "Placeholder ad for slot " + codeId;
    }

    public String getButtonText() {
        return "View";
    }
}
