/* Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk, not served): fills each load request with one placeholder ad
 * made from the request (its code id, a placeholder image), delivered on the main thread. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onSplashAdLoad(TTSplashAd ad);
    }

    private String image() {
        return "android.resource://" + context.getPackageName() + "/drawable/ad_placeholder";
    }

    private static void post(final AdSlot slot, final Runnable fill, final ErrorSink errors) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (slot == null || TextUtils.isEmpty(slot.getCodeId())) {
                    // An empty or missing code id is the only failure this stub reports; the SDK
                    // also fails a request on network errors or when no ad is available.
                    errors.onError(20001, "no ad for an empty code id");
                } else {
                    fill.run();
                }
            }
        });
    }

    private interface ErrorSink {
        void onError(int code, String message);
    }

    public void loadNativeAd(final AdSlot slot, final NativeAdListener listener) {
        post(slot, new Runnable() {
            @Override
            public void run() {
                List<TTNativeAd> ads = new ArrayList<>();
                ads.add(new TTNativeAd(slot.getCodeId(), image()));
                listener.onNativeAdLoad(ads);
            }
        }, listener::onError);
    }

    public void loadNativeExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
        post(slot, new Runnable() {
            @Override
            public void run() {
                List<TTNativeExpressAd> ads = new ArrayList<>();
                ads.add(new TTNativeExpressAd(context, slot.getCodeId()));
                listener.onNativeExpressAdLoad(ads);
            }
        }, listener::onError);
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        post(slot, new Runnable() {
            @Override
            public void run() {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
            }
        }, listener::onError);
    }

    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener) {
        post(slot, new Runnable() {
            @Override
            public void run() {
                listener.onSplashAdLoad(new TTSplashAd());
            }
        }, listener::onError);
    }
}
