/* Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk, not served): init and the ad manager. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdSdk {
    private static TTAdManager manager;

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    /** Refuses a config without app id; otherwise the manager is ready at once. The callback comes on the main thread. */
    public static void init(Context context, TTAdConfig config, final InitCallback callback) {
        final boolean ok = config != null && !TextUtils.isEmpty(config.getAppId());
        if (ok) {
            manager = new TTAdManager();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.success();
                } else {
                    callback.fail(4000, "app id missing");
                }
            }
        });
    }

    public static TTAdManager getAdManager() {
        return manager;
    }
}
