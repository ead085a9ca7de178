/*
 * Starts the TTAdSdk ad SDK once and hands out its ad manager. init passes through to initSdk,
 * which builds a TTAdConfig in buildConfig and calls TTAdSdk.init with a callback. The static
 * initialized flag changes only inside that callback, so init calls made before it reports keep
 * starting new init requests.
 */
package com.torvizo.wkcast.ad.chuanshanjia;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.torvizo.wkcast.R;
import com.torvizo.wkcast.util.Logger;

public class CSJSdkManager {

    /**
     * Static, so shared by every caller in the process; it is true only after a success callback
     * and is reset to false on failure.
     */
    private static boolean initialized = false;

    public static TTAdManager getAdManager() {
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        initSdk(context);
    }

    private static void initSdk(Context context) {
        if (!initialized) {
            TTAdSdk.init(context, buildConfig(context), new TTAdSdk.InitCallback() {

                @Override
                public void success() {
                    Logger.info("csj sdk init success...");
                    initialized = true;
                }

                @Override
                public void fail(int code, String msg) {
                    Logger.info("csj sdk init fail: " + code + " , msg: " + msg);
                    // Clearing the flag lets a later init call retry.
                    initialized = false;
                }
            });
        }
    }

    /**
     * App name comes from resources, so the Context must have resources available.
     */
    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId("YOUR_CSJ_APP_ID")
                .useTextureView(false)   //是否使用TextureView控件播放视频
                .appName(context.getResources().getString(R.string.app_name))
                .titleBarTheme(1)
                .allowShowNotify(true)    //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true)  //是否在锁屏场景支持展示广告落地页
                .debug(false)
                .directDownloadNetworkType(4, 3, 5, 6)
                .supportMultiProcess(false).build();
    }

}
