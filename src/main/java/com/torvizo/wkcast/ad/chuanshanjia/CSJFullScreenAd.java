/*
 * Wraps one SDK full-screen video ad as a BaseNativeAd. Its text and image fields are never
 * filled, and isReady and isValid always return true. The SDK constructor stores the ad both as
 * the single list element and as currentAd. The JSON constructor only records placement details.
 * advance cycles over the list, so with one element it stays on that ad.
 */
package com.torvizo.wkcast.ad.chuanshanjia;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.torvizo.wkcast.ad.BaseNativeAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSJFullScreenAd extends BaseNativeAd implements Parcelable {
    private List<TTFullScreenVideoAd> ads = new ArrayList<>();
    private TTFullScreenVideoAd currentAd;
    private int index = -1;

    /**
     * Tracing advance: index goes from -1 to 0 and ads.get(0) is the same ad, so currentAd is
     * unchanged.
     */
    public CSJFullScreenAd(TTFullScreenVideoAd ad, String placementId, String addata) {
        this.ads.add(ad);
        this.source = "csj_sdk";
        this.placementId = placementId;
        this.addata = addata;
        this.currentAd = ad;
        advance();
    }

    public CSJFullScreenAd(String placementId, String refer, JSONArray jsAds) {
        this.placementId = placementId;
        // Only the first JSON entry is read; with an empty array addata and rType stay unset.
        if (jsAds.length() > 0) {
            JSONObject jsonObject = jsAds.optJSONObject(0);
            if (jsonObject != null) {
                this.addata = jsonObject.optString("addata");
                this.rType = jsonObject.optInt("rType");
            }
        }
    }

    @Override
    public void reset() {
        // Unlike CSJAd, reset also drops the list. A later advance then moves index to 0, finds no
        // element, and leaves currentAd null.
        this.ads = new ArrayList<>();
        this.currentAd = null;
        this.index = -1;
    }

    public TTFullScreenVideoAd getCurrentAd() {
        return this.currentAd;
    }

    @Override
    public void onExposed(Activity activity, View view) {
    }

    @Override
    public void onClicked(Activity activity, View view) {
    }

    @Override
    public void advance() {
        index++;
        if (index >= ads.size()) {
            index = 0;
        }
        // This check skips the lookup when the list is empty.
        if (index < ads.size()) {
            this.currentAd = ads.get(index);
        }
    }

    /**
     * The video ad is not written to the parcel, so getCurrentAd returns null on a restored
     * instance.
     */
    private CSJFullScreenAd(Parcel in) {
        this.title = in.readString();
        this.iconUrl = in.readString();
        this.description = in.readString();
        this.imageUrl = in.readString();
        this.buttonText = in.readString();
        this.extra1 = in.readString();
        this.extra2 = in.readString();
        this.placementId = in.readString();
        this.source = in.readString();

        this.index = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.iconUrl);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
        dest.writeString(this.buttonText);
        dest.writeString(this.extra1);
        dest.writeString(this.extra2);
        dest.writeString(this.placementId);
        dest.writeString(this.source);
        dest.writeInt(this.index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CSJFullScreenAd> CREATOR = new Creator<CSJFullScreenAd>() {
        @Override
        public CSJFullScreenAd createFromParcel(Parcel in) {
            return new CSJFullScreenAd(in);
        }

        @Override
        public CSJFullScreenAd[] newArray(int size) {
            return new CSJFullScreenAd[size];
        }
    };

    /**
     * Always true; actual readiness depends on getCurrentAd being non-null.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
