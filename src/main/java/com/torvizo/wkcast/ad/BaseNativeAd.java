package com.torvizo.wkcast.ad;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Base of every ad wrapper: display texts, urls and ids, exposure/click forwarding and rotation.
 * The subclasses come from several versions and use several names for one thing; the default
 * methods lead each name to the next (onExposed -> reportExposure -> onAdShown, onClicked ->
 * reportClick -> onAdClicked, advance -> nextAd -> refreshAd), so an override under any name is reached.
 */
public abstract class BaseNativeAd implements Parcelable {
    public String title, iconUrl, imageUrl, buttonText, description;
    public String platform, adId, adData, extraInfo, extraData;
    public String slotId, adSource, deepLink, appPackage;
    public String placementId, addata, source, extra1, extra2;
    public String posId, clickUrl, actionText;
    public int showType, rType, adType;

    public BaseNativeAd() {
    }

    public boolean isValid() {
        return isAdAvailable();
    }

    public boolean isAdAvailable() {
        return isReady();
    }

    public boolean isReady() {
        return true;
    }

    public boolean isInteractive() {
        return false;
    }

    public boolean isExpired() {
        return false;
    }

    public void onExposed(Activity activity, View view) {
        reportExposure(activity, view);
    }

    public void reportExposure(Activity activity, View view) {
        onAdShown(activity, view);
    }

    public void onAdShown(Activity activity, View view) {
    }

    public void onClicked(Activity activity, View view) {
        reportClick(activity, view);
    }

    public void reportClick(Activity activity, View view) {
        onAdClicked(activity, view);
    }

    public void onAdClicked(Activity activity, View view) {
    }

    /** Exposure of an ad shown without a view of its own. */
    public void report() {
        onExposed(null, null);
    }

    public void advance() {
        nextAd();
    }

    public void nextAd() {
        refreshAd();
    }

    public void refreshAd() {
    }

    public void reset() {
    }

    public void pause() {
    }

    public void release() {
        reset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
