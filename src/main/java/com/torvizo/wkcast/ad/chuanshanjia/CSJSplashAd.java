/*
 * Wraps splash ads from the ad SDK behind BaseNativeAd. It keeps a list of ads, a cursor (index)
 * into it and the selected currentAd, which nextAd moves forward with wraparound. One constructor
 * takes a loaded SDK ad and makes it current. The other takes only server JSON and leaves the list
 * empty. The parcel carries only the string fields and index. The ad list, currentAd, loadTime,
 * adData and adType are not written, so an instance read back from a parcel has an empty list and
 * a null currentAd.
 */
package com.torvizo.wkcast.ad.chuanshanjia;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.torvizo.wkcast.ad.BaseNativeAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSJSplashAd extends BaseNativeAd implements Parcelable {

    private List<TTSplashAd> ads = new ArrayList<>();
    private TTSplashAd currentAd;
    private int index = -1;
    private Long loadTime;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
     * together.
     */
    private CSJSplashAd(Parcel source) {
        super();
        adId = source.readString();
        title = source.readString();
        description = source.readString();
        iconUrl = source.readString();
        imageUrl = source.readString();
        clickUrl = source.readString();
        actionText = source.readString();
        posId = source.readString();
        this.source = source.readString();
        index = source.readInt();
    }

    public CSJSplashAd(TTSplashAd ad, String posId, String adData) {
        super();
        this.ads.add(ad);
        this.source = "csj_sdk";
        this.posId = posId;
        this.adData = adData;
        this.loadTime = System.currentTimeMillis();
        currentAd = ad;
        // index starts at -1, so this call moves it to 0 and re-selects the ad just added.
        nextAd();
    }

    public CSJSplashAd(String posId, String position, JSONArray listObj) {
        this.posId = posId;
        // Only the first array element is used. If the array is empty or that element is not an
        // object, adData and adType keep their defaults. A missing key gives "" for addata and 0
        // for rType.
        if (listObj.length() > 0) {
            JSONObject ad = listObj.optJSONObject(0);
            if (ad != null) {
                adData = ad.optString("addata");
                adType = ad.optInt("rType");
            }
        }
        this.loadTime = System.currentTimeMillis();
    }

    @Override
    public void reset() {
        // After reset, nextAd finds an empty list and currentAd stays null.
        ads = new ArrayList<>();
        currentAd = null;
        index = -1;
    }

    public TTSplashAd getCurrentAd() {
        return currentAd;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public void onAdShown(Activity activity, View view) {
    }

    @Override
    public void onAdClicked(Activity activity, View view) {
    }

    // Advances to the next ad in the list, wrapping around to the first one.
    @Override
    public void nextAd() {
        index++;
        // Wraps around. With two ads, index 1 becomes 2 and then 0. With an empty list, index
        // becomes 0.
        if (index >= ads.size()) {
            index = 0;
        }
        // Guards the empty list: without it, get(0) on no ads would throw.
        if (index < ads.size()) {
            currentAd = ads.get(index);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(imageUrl);
        dest.writeString(clickUrl);
        dest.writeString(actionText);
        dest.writeString(posId);
        dest.writeString(source);
        dest.writeInt(index);
    }

    public static final Creator<CSJSplashAd> CREATOR = new Creator<CSJSplashAd>() {
        @Override
        public CSJSplashAd createFromParcel(Parcel source) {
            return new CSJSplashAd(source);
        }

        @Override
        public CSJSplashAd[] newArray(int size) {
            return new CSJSplashAd[size];
        }
    };
}
