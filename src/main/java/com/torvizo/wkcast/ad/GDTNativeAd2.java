/*
 * Adapts a list of NativeUnifiedADData objects to BaseNativeAd and shows one of them at a time.
 * refreshAd advances a wrapping index and copies the chosen ad's icon, image, title, description
 * and a button label into the inherited fields. isAdAvailable needs a chosen ad plus non-empty
 * text and image. The ad expires 30 minutes after loadTime, and exposure and clicks are only
 * logged to Analytics. A Parcel carries the shown fields, the index and the load time but not the
 * ad objects, so a copy rebuilt from it has no current ad and reports itself unavailable.
 */
package com.torvizo.wkcast.ad;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.torvizo.wkcast.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GDTNativeAd2 extends BaseNativeAd implements Parcelable {

    /**
     * The ad whose fields are shown; it stays null until refreshAd finds a list element.
     */
    private NativeUnifiedADData currentAd;
    public static final Parcelable.Creator<GDTNativeAd2> CREATOR = new Parcelable.Creator<GDTNativeAd2>() {

        @Override
        public GDTNativeAd2 createFromParcel(Parcel source) {
            return new GDTNativeAd2(source);
        }

        @Override
        public GDTNativeAd2[] newArray(int size) {
            return new GDTNativeAd2[size];
        }
    };
    private List<NativeUnifiedADData> ads = new ArrayList<>();
    /**
     * Starts at -1 so the first refreshAd selects element 0.
     */
    private int index = -1;
    /**
     * Boxed Long; every constructor here sets it, and isExpired and writeToParcel unbox it.
     */
    private Long loadTime;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other misaligns every later value.
     */
    private GDTNativeAd2(Parcel source) {
        this.title = source.readString();
        this.iconUrl = source.readString();
        this.description = source.readString();
        this.imageUrl = source.readString();
        this.buttonText = source.readString();
        this.deepLink = source.readString();
        this.appPackage = source.readString();
        this.slotId = source.readString();
        this.adSource = source.readString();
        this.index = source.readInt();
        this.loadTime = source.readLong();
    }

    /**
     * Keeps only slotId, the first element's addata string and the load time. No ads are attached,
     * so this object stays unavailable; an empty array leaves adData unchanged.
     */
    public GDTNativeAd2(String slotId, String position, JSONArray data) {
        this.slotId = slotId;
        if (data.length() > 0) {
            JSONObject jsonObject = data.optJSONObject(0);
            if (jsonObject != null) {
                this.adData = jsonObject.optString("addata");
            }
        }
        this.loadTime = System.currentTimeMillis();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not affect rotation, and
     * selects the first ad immediately.
     */
    public GDTNativeAd2(List<NativeUnifiedADData> ads, String slotId, String adData) {
        this.ads.addAll(ads);
        this.adSource = AdEntry.GDT_SOURCE;
        this.slotId = slotId;
        this.adData = adData;
        this.loadTime = System.currentTimeMillis();
        this.refreshAd();
    }

    @Override
    public boolean isAdAvailable() {
        return currentAd != null &&
                !TextUtils.isEmpty(this.title) &&
                !TextUtils.isEmpty(this.description) &&
                !TextUtils.isEmpty(this.buttonText) &&
                !TextUtils.isEmpty(this.imageUrl);
    }

    @Override
    public boolean isExpired() {
        // 1,800,000 ms is 30 minutes since loadTime.
        return System.currentTimeMillis() - this.loadTime >= 1800000L;
    }

    @Override
    public void release() {

    }

    @Override
    public void reportExposure(Activity act, View pv) {
        // Both reports need a view and a chosen ad; the logged value joins slotId and adData with
        // six dashes.
        if (pv == null || currentAd == null) {
            return;
        }

        Analytics.onEvent(act, "gdt_ad_exposure_from_121", slotId + "------" + adData);
    }

    @Override
    public void reportClick(Activity act, View pv) {
        if (pv == null || currentAd == null) {
            return;
        }

        Analytics.onEvent(act, "gdt_ad_click_from_121", slotId + "------" + adData);
    }

    @Override
    public void refreshAd() {
        // Wraps around: with 3 ads the index goes 0, 1, 2, 0. With an empty list it resets to 0
        // and the size check leaves every field unchanged.
        index++;
        if (index >= ads.size()) {
            index = 0;
        }
        if (index < ads.size()) {
            currentAd = ads.get(index);
            this.iconUrl = currentAd.getIconUrl();
            this.imageUrl = currentAd.getImgUrl();
            this.title = currentAd.getTitle();
            this.description = currentAd.getDesc();
            // Default label for ads that are not apps. App ads replace it based on getAppStatus;
            // for example, status 4 shows the progress such as "45%", and any status not listed
            // gets a fallback label.
            this.buttonText = "查看详情";
            if (currentAd.isAppAd()) {
                switch (currentAd.getAppStatus()) {
                    case 0:
                        buttonText = "下载";
                        break;
                    case 1:
                        buttonText = "启动";
                        break;
                    case 2:
                        buttonText = "更新";
                        break;
                    case 4:
                        buttonText = currentAd.getProgress() + "%";
                        break;
                    case 8:
                        buttonText = "安装";
                        break;
                    case 16:
                        buttonText = "下载失败，重新下载";
                        break;
                    default:
                        buttonText = "浏览";
                        break;
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.iconUrl);
        dest.writeString(this.description);
        dest.writeString(this.imageUrl);
        dest.writeString(this.buttonText);
        dest.writeString(this.deepLink);
        dest.writeString(this.appPackage);
        dest.writeString(this.slotId);
        dest.writeString(this.adSource);
        dest.writeInt(this.index);
        dest.writeLong(this.loadTime);
    }
}
