/*
 * Holds a batch of GDT native ads and shows one at a time through the base-class display fields,
 * rotating with nextAd. The list constructor copies the batch and selects an ad at once. Exposure
 * and click reports go to the selected ad's SDK object and to an analytics event labelled with ad
 * id and click URL. The JSON constructor and the Parcel restore set only ids, text and load time,
 * leaving no ad selected, so isValid is false and reports are skipped.
 */
package com.torvizo.wkcast.ad;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.qq.e.ads.nativ.NativeADDataRef;
import com.torvizo.wkcast.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps a batch of GDT native ads and shows one at a time by copying its fields into the base
 * class. Only the display fields, ids, index and load time go through a Parcel.
 */
public class GDTNativeAd extends BaseNativeAd implements Parcelable {

    private List<NativeADDataRef> adList = new ArrayList<>();
    private NativeADDataRef currentAd;
    private int currentIndex;
    private Long loadTime;

    public GDTNativeAd(List<NativeADDataRef> adList, String adId, String clickUrl) {
        this.adList.addAll(adList);
        platform = "gdt_sdk";
        this.adId = adId;
        this.adData = clickUrl;
        loadTime = System.currentTimeMillis();
        // Because nextAd increments first, a two-ad list starts on index 1, not 0, while a one-ad
        // list wraps back to 0.
        nextAd();
    }

    @Override
    public boolean isValid() {
        // An ad lacking any of title, description, button text or main image counts as invalid,
        // but the icon is not required.
        return currentAd != null && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(description) && !TextUtils
                .isEmpty(buttonText) && !TextUtils.isEmpty(imageUrl);
    }

    // Loaded ads expire after three minutes
    @Override
    public boolean isExpired() {
        // Example: loaded at t, still fresh at t+179999 ms, expired from t+180000 ms.
        return System.currentTimeMillis() - loadTime >= 180000L;
    }

    @Override
    public void reportExposure(Activity activity, View adView) {
        if (adView != null && currentAd != null) {
            currentAd.onExposured(adView);
            Analytics.onEvent(activity, "gdt_ad_exposure_from_121", adId + "------" + adData);
        }
    }

    @Override
    public void reportClick(Activity activity, View adView) {
        if (adView != null && currentAd != null) {
            currentAd.onClicked(adView);
            Analytics.onEvent(activity, "gdt_ad_click_from_121", adId + "------" + adData);
        }
    }

    @Override
    public void nextAd() {
        // Wraps to 0 past the end, so with three ads the order is 1, 2, 0, 1.
        currentIndex++;
        if (currentIndex >= adList.size()) {
            currentIndex = 0;
        }
        // Guards the empty list: the index wraps to 0 but 0 < 0 fails, so currentAd and the
        // display fields keep their previous values.
        if (currentIndex < adList.size()) {
            NativeADDataRef ad = adList.get(currentIndex);
            currentAd = ad;
            this.iconUrl = ad.getIconUrl();
            this.imageUrl = ad.getImgUrl();
            this.title = ad.getTitle();
            this.description = ad.getDesc();
            // App ads get a download label and others a view-details label, so buttonText is never
            // empty once an ad is selected.
            this.buttonText = ad.isAPP() ? "立即下载" : "查看详情";
        }
    }

    private GDTNativeAd(Parcel data) {
        // Reads must follow the exact order of writeToParcel. adList and currentAd are not
        // restored, so currentAd stays null.
        this.title = data.readString();
        this.iconUrl = data.readString();
        this.description = data.readString();
        this.imageUrl = data.readString();
        this.buttonText = data.readString();
        this.extraInfo = data.readString();
        this.extraData = data.readString();
        this.adId = data.readString();
        this.platform = data.readString();
        this.currentIndex = data.readInt();
        this.loadTime = data.readLong();
    }

    public static final Creator<GDTNativeAd> CREATOR =
            new Creator<GDTNativeAd>() {

                @Override
                public GDTNativeAd createFromParcel(Parcel data) {
                    return new GDTNativeAd(data);
                }

                @Override
                public GDTNativeAd[] newArray(int size) {
                    return new GDTNativeAd[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(iconUrl);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(buttonText);
        dest.writeString(extraInfo);
        dest.writeString(extraData);
        dest.writeString(adId);
        dest.writeString(platform);
        dest.writeInt(currentIndex);
        dest.writeLong(loadTime);
    }

    public GDTNativeAd(String enName, String cnName, JSONArray ads) {

        this.adId = enName;
        if (ads.length() > 0) {
            JSONObject firstAd = ads.optJSONObject(0);
            if (firstAd != null) {
                // Only the first JSON entry supplies the click data; an empty array or a
                // non-object first entry leaves adData unset.
                this.adData = firstAd.optString("addata");
            }
        }
        this.loadTime = System.currentTimeMillis();
    }
}
