/* Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk, not served): a placeholder ad. */
package com.bytedance.sdk.openadsdk;

public class TTFullScreenVideoAd {
}
