package com.torvizo.wkcast.ad;

import android.os.Parcel;
import android.text.TextUtils;

import org.json.JSONArray;

/**
 * An own-operated native ad (title, description, image, icon, button) from the ad config; read
 * and reported as SelfFloatAd.
 */
public class WKNativeAd extends SelfFloatAd {

    public WKNativeAd(String id, String position, JSONArray data) {
        super(id, position, data);
        this.adSource = AdEntry.SELF_NATIVE_SOURCE;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !TextUtils.isEmpty(title);
    }

    private WKNativeAd(Parcel in) {
        super(in);
    }

    public static final Creator<WKNativeAd> CREATOR = new Creator<WKNativeAd>() {
        @Override
        public WKNativeAd createFromParcel(Parcel in) {
            return new WKNativeAd(in);
        }

        @Override
        public WKNativeAd[] newArray(int size) {
            return new WKNativeAd[size];
        }
    };
}
