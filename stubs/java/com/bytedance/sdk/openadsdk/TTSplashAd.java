/* Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk, not served): a placeholder ad for the requested code id. */
package com.bytedance.sdk.openadsdk;

public class TTSplashAd {
    private final String codeId;

    public TTSplashAd(String codeId) {
        this.codeId = codeId;
    }

    public String getCodeId() {
        return codeId;
    }
}
