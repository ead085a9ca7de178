/*
 * Vendor name constants, and two static checks that classify a device model string by regex or
 * substring matching.
 */
package com.torvizo.wkhelper.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 厂商检测器
 *
 */

public class VendorDetector {

    public static final String VENDOR_DEFAULT = "default";
    public static final String VENDOR_ALI = "ali";
    public static final String VENDOR_LESHI = "leshi";
    public static final String VENDOR_HAIXIN = "haixin";
    public static final String VENDOR_XIAOMI = "xiaomi";
    public static final String VENDOR_KONKA = "konka";
    public static final String VENDOR_HAIMEIDI = "haimeidi";
    public static final String VENDOR_HONOR = "honor";
    public static final String VENDOR_HAIER = "haier";
    public static final String VENDOR_TCL = "tcl";
    public static final String VENDOR_CHANGHONG = "changhong";
    public static final String VENDOR_BAIDU = "baidu";
    public static final String VENDOR_IQIYI = "iqiyi";
    public static final String VENDOR_KUKAI = "kukai";
    public static final String VENDOR_PPTV = "pptv";
    public static final String VENDOR_WEIJING = "weijing";
    public static final String VENDOR_BAOFENG = "baofeng";
    public static final String VENDOR_MEIZU = "meizu";

    /**
     * 是否是百度设备
     * @param model, 设备型号
     * @return 是否百度设备
     */
    public static boolean isBaiduDevice(String model) {
        boolean isDuoKan = false;
        // A null model makes matcher throw, which is caught here, so the method returns false.
        try {
            // find() matches anywhere in the string, so "box b-200x" matches. Both this pattern
            // and the "baidu" check are case-sensitive, so "B-200" does not match.
            Pattern pattern = Pattern.compile("b-([0-9]){3}");
            Matcher matcher = pattern.matcher(model);
            isDuoKan = matcher.find() || model.contains("baidu");
        } catch (Exception e) {
        }
        return isDuoKan;
    }

    public static boolean isLedTvModel(String modelName) {
        // Lowercasing makes every check case-insensitive. Example: "LED55K1" is true through the
        // "led" prefix, while "MyPX" is false because "px" is tested only as a prefix. A null
        // modelName throws.
        String lowerCaseModel = modelName.toLowerCase();
        return lowerCaseModel.startsWith("led")
                || lowerCaseModel.startsWith("px")
                || lowerCaseModel.startsWith("ltdn")
                || lowerCaseModel.contains("hisense")
                || lowerCaseModel.contains("ip508h")
                || lowerCaseModel.contains("vidaa")
                || lowerCaseModel.contains("k380")
                || lowerCaseModel.contains("k681")
                || lowerCaseModel.contains("k220")
                ;
    }

}
