/*
 * Describes one ad slot and builds the ad object that serves it. One constructor wraps a
 * BaseNativeAd it is given. The other picks the implementation from adSource and, for CSJ, also
 * from adPosition and slotType, passing the slot's JSON data through. showType is copied from the
 * new ad only on the CSJ paths, and an unrecognised source leaves nativeAd null.
 */
package com.torvizo.wkcast.ad;

import com.torvizo.wkcast.ad.chuanshanjia.CSJAd;
import com.torvizo.wkcast.ad.chuanshanjia.CSJFullScreenAd;
import com.torvizo.wkcast.ad.chuanshanjia.CSJNativeExpressAd;
import com.torvizo.wkcast.ad.chuanshanjia.CSJSplashAd;

import org.json.JSONArray;

public class AdEntry {
    public static final String GDT_SOURCE = "gdt_sdk";
    public static final String SELF_OPERATION_SOURCE = "self_operation";
    public static final String SELF_NATIVE_SOURCE = "self_native";
    public static final String CSJ_SOURCE = "csj_sdk";
    /** slotType of a slot served by CSJ express ads */
    public static final int EXPRESS_SLOT_TYPE = 2;

    public String slotId;
    public String adPosition;
    public String adSource;
    public int slotType;
    public int showType;
    public BaseNativeAd nativeAd;

    public int clickCount = 0;
    public int showCount = 0;

    public AdEntry(String id, String source, String position, BaseNativeAd nativeAd, int slotType) {
        this.slotId = id;
        this.adSource = source;
        this.adPosition = position;
        this.slotType = slotType;
        this.nativeAd = nativeAd;
    }

    /**
     * Example: source csj_sdk with position "feed" and slotType 2 gives CSJNativeExpressAd, while
     * slotType 1 gives CSJAd. A null source, or a null position when the source is CSJ, makes the
     * string switch throw NullPointerException.
     */
    public AdEntry(String id, String source, String position, JSONArray data, int slotType) {
        this.slotId = id;
        this.adSource = source;
        this.adPosition = position;
        this.slotType = slotType;

        switch (source) {
            case GDT_SOURCE:
                nativeAd = new GDTNativeAd2(id, position, data);
                break;

            case SELF_OPERATION_SOURCE:
                nativeAd = new SelfFloatAd(id, position, data);
                break;
            case SELF_NATIVE_SOURCE:
                nativeAd = new WKNativeAd(id, position, data);
                break;
            case CSJ_SOURCE:
                switch (position) {
                    case "screen_ad":
                        nativeAd = new CSJSplashAd(id, position, data);
                        this.showType = nativeAd.showType;
                        break;
                    case "befor_video_ad":
                        nativeAd = new CSJFullScreenAd(id, position, data);
                        this.showType = nativeAd.showType;
                        break;
                    default:
                        nativeAd = slotType == EXPRESS_SLOT_TYPE ? new CSJNativeExpressAd(id, position, data) : new CSJAd(id, position, data);
                        this.showType = nativeAd.showType;
                        break;
                }
                break;
            default:
                break;
        }
    }
}
