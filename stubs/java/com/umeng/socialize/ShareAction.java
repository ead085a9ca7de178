/*
 * Stand-in for Umeng's ShareAction (com.umeng.socialize, not served): with no network, it hands the page (title, text,
 * link) to the platform's app through ACTION_SEND and reports the result to the listener; an SDK not initialised
 * throws, a platform whose app is not installed reports an error.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        if (!UMConfigure.isInit()) {
            throw new IllegalStateException("UMConfigure.init was not called");
        }
        listener.onStart(platform);
        try {
            activity.getPackageManager().getPackageInfo(platform.appPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(platform, new IllegalStateException(platform + " is not installed"));
            return;
        }
        String text = (web.title == null ? "" : web.title + "\n") + (web.description == null ? "" : web.description + "\n") + web.url;
        activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage(platform.appPackage).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, web.title).putExtra(Intent.EXTRA_TEXT, text));
        listener.onResult(platform);
    }
}
