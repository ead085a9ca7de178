/*
 * Stores and reads typed values in one private SharedPreferences file. The runtime class of the
 * default or value decides which typed getter or putter is used. The JSON helpers read a stored
 * string and parse it. The constants are the key strings shared by all callers.
 */
package com.torvizo.wkcast.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存放配置Preferences
 */
public class SharedPrefsHelper {

    /**
     * Every value lives in this one file. Renaming it would orphan everything stored under the old
     * name.
     */
    static final String preferenceName = "preference";

    /**
     * Returns defaultValue when the key is empty or the default's type is not handled, such as a
     * Double; in that case nothing is read. If the stored value has a different type, the typed
     * getter throws ClassCastException, which is caught, and the default comes back. Example: an
     * Integer stored under a key read with 0L returns 0L.
     */
    @NonNull
    public static Object getPreference(@NonNull Context context, @NonNull String key, @NonNull Object defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        SharedPreferences settings = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        Object o;
        try {
            if (defaultValue instanceof String) {
                o = settings.getString(key, (String) defaultValue);
            } else if (defaultValue instanceof Integer) {
                o = settings.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                o = settings.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof Float) {
                o = settings.getFloat(key, (Float) defaultValue);
            } else if (defaultValue instanceof Long) {
                // A plain 0 autoboxes to Integer and takes the getInt branch. Callers that want a
                // long must pass 0L, as isPromptDue does.
                o = settings.getLong(key, (Long) defaultValue);
            } else {
                o = defaultValue;
            }
        } catch (Exception e) {
            o = defaultValue;
        }

        return o;
    }

    /**
     * An empty key writes nothing. A value of an unhandled type, such as a Double, puts nothing,
     * yet apply still runs. A put replaces any earlier value of another type under the same key.
     */
    public static void putPreference(@NonNull Context context, @NonNull String key, @NonNull Object value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
        try {
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if(value instanceof Long) {
                editor.putLong(key, (Long) value);
            }
        } catch (Exception e) {
            // If a put throws, the key is removed instead, so a later read falls back to its
            // default.
            editor.remove(key);
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * 获取保存的json对象
     */
    @Nullable
    public static JSONObject getJsonObject(Context context, String key) {
        // Returns null for a null context, a missing or empty value, or text that is not a valid
        // JSON object; parse errors are printed. A non-string value under the key also yields
        // null, because getPreference falls back to the empty-string default.
        if(context != null){
            String data = (String) getPreference(context,key,"");
            if(!TextUtils.isEmpty(data)) {
                try {
                    return new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取保存的json数组
     */
    @Nullable
    public static JSONArray getJsonArray(Context context, String key) {
        // Behaves like getJsonObject, but parses the string as a JSON array.
        if(context != null){
            String data = (String) getPreference(context,key,"");
            if(!TextUtils.isEmpty(data)) {
                try {
                    return new JSONArray(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Each constant below is a key into the shared preference file. Its stored type is fixed by
     * whatever putPreference last wrote, so reads must pass a default of that same type or they
     * get the default back. Changing a string value loses the data already stored under the old
     * value.
     */
    public static final String COURSE = "COURSE";

    //用户反馈
    public static final String FEEDBACK = "FEEDBACK";

    //QQ群用于反馈阶段
    public static final String QQ_KEY = "QQ_KEY";

    public static final String SEARCH_URL = "SEARCH_URL";

    //用于记录当前播放源名字
    public static final String lastvisitvideopagetitle = "lastvisitvideopagetitle";

    public static final String apkChannel = "apkchannel";

    //代理是否启动
    public static final String local_proxy_video_guide = "local_proxy_video_guide";

    public static final String lastvisitvidoepage = "lastvisitvidoepage";

    //lastconnectedip
    public static final String lastconnectedip = "lastconnectedip";

    //lastusedserviceid
    public static final String lastusedserviceid = "lastusedserviceid";

    //lastuseddevicename
    public static final String lastuseddevicename = "lastuseddevicename";

    //请求刷新设备列表
    public static final String refresh_device = "refresh_device";

    //启动页广告
    public static final String SPLASH_AD_SHOW = "SPLASH_AD_SHOW";

    //直播开关
    public static final String LIVE_SWITCH = "LIVE_SWITCH";

    /**
     * 启动页广告开关(对整个启动页广告可正常显示生效)
     */
    public static final String SPLASH_AD_ON = "SPLASH_AD_ON";

    /**
     * 发现页悬浮广告开关
     */
    public static final String FLOAT_AD_ON = "FLOAT_AD_ON";

    /**
     * 网页底部悬浮广告开关
     */
    public static final String WEB_BOTTOM_FLOAT_AD_ON = "WEB_BOTTOM_FLOAT_AD_ON";

    /**
     * 推荐页下方原生列表广告开关
     */
    public static final String VIDEO_RECMD_NATIVE_AD_ON = "VIDEO_RECMD_NATIVE_AD_ON";

    /**
     * 视频推送成功后的插屏广告开关
     */
    public static final String INTERSTITIAL_AD_AFTER_PUSHVIDEO_ON = "INTERSTITIAL_AD_AFTER_PUSHVIDEO_ON";

    /**
     * 主页上单个视频源的插屏广告开关
     */
    public static final String INTERSTITIAL_AD_MAIN_PAGE_ON = "INTERSTITIAL_AD_MAIN_PAGE_ON";

    /**
     * 主页上单个视频源的插屏广告显示概率
     */
    public static final String INTERSTITIAL_AD_PROBABILITY_MAIN_PAGE = "INTERSTITIAL_AD_PROBABILITY_MAIN_PAGE";

    /**
     * 投屏搜索页广告开关
     */
    public static final String SEARCH_DEVICE_AD_ON = "SEARCH_DEVICE_AD_ON";

    /**
     * 直播源切换广告
     */
    public static final String LIVE_SOURCE_AD_ON = "LIVE_SOURCE_AD_ON";

    /**
     * 直播页广告开关
     */
    public static final String LIVE_AD_ON = "LIVE_AD_ON";

    /**
     * 广告显示概率
     */
    public static final String INTERSTITIAL_AD_PROBABILITY = "INTERSTITIAL_AD_PROBABILITY";

    //上一次插屏广告获取到的召回广告显示概率(以及控制此概率变量是否要显示的广告开关，共用一个广告显示概率)
    public static final String TIP_REQUEST_SHOW_PROBABILITY = "TIP_REQUEST_SHOW_PROBABILITY";

    //上一次插屏广告获取到的召回广告显示概率(以及控制此概率变量是否要显示的单个广告开关)
    public static final String TIP_REQUEST_SHOW_PROBABILITY2 = "TIP_REQUEST_SHOW_PROBABILITY2";

    //上一次获取到的投屏召回广告是否显示的开关字段
    public static final String TIP_REQUEST_SHOW_PREDICATE = "TIP_REQUEST_SHOW_PREDICATE";

    //完全投屏次数（按照投屏成功安装）这个有云端配置，并且投屏成功后才记录
    public static final String SUCCESSFUL_CAST_COUNT_FOR_AWARD = "SUCCESSFUL_CAST_COUNT_FOR_AWARD";

    //分享投屏次数
    public static final String SUCCESSFUL_CAST_COUNT_FOR_SHARE = "SUCCESSFUL_CAST_COUNT_FOR_SHARE";

    //用户是否是新用户
    public static final String USER_IS_NEW = "USER_IS_NEW";

    //用于记录用户是否是VIP
    public static final String USER_IS_VIP = "USER_IS_VIP";

    //vip类型（包月，包年(13表示自动续费的包年，1表示之前的包年)）
    public static final String USER_VIP_TYPE = "USER_VIP_TYPE";

    //vip过期日期
    public static final String USER_VIP_OVER_TIME = "USER_VIP_OVER_TIME";

    public static final String USER_VIP_PAY_TIME = "USER_VIP_PAY_TIME";

    //分享是否开始分享开关(用户是新用户且是VIP才初始化分享时间戳)
    public static final String SHARE_CLOASE_OVER_TIME = "SHARE_CLOASE_OVER_TIME";

    //分享功能开关
    public static final String SHARE_CLOASE_AD = "SHARE_CLOASE_AD";

    //vip过期到现在的时间
    public static final String USER_VIP_OVER_CURRENT_TIME = "USER_VIP_OVER_CURRENT_TIME";

    public static final String USER_GUIDE_RENEW_SHOULD_SHOW = "USER_GUIDE_RENEW_SHOULD_SHOW";

    //信息流广告开关
    public static final String MAIN_AD_SWITCH = "MAIN_AD_SWITCH";

    //保存第一次显示新用户引导分享福利的时间戳
    public static final String SHOW_GUIDE_SHARE_DIALOG_TIME = "SHOW_GUIDE_SHARE_DIALOG_TIME";

    //用于记录第三步的引导挑战收益TIPS，是否点击了
    public static final String click_yindao_step_three = "click_yindao_step_three";

    //需要手动过滤掉部分没在此地区投放的广告
    public static final String CLOSE_AD_CHANNEL = "CLOSE_AD_CHANNEL";


    //唤醒应用的scheme
    public static final String URL_SCHEME = "URL_SCHEME";

    /**
     * CSJ请求的广告数据，通过此开关控制广告数据的请求
     */
    public static final String ad_data = "ad_data";

    /**
     * CSJ请求网页的数据，通过此开关控制网页的请求
     */
    public static final String website_data = "website_data";

    /**
     * CSJ请求直播的数据，通过此开关控制直播的请求
     */
    public static final String live_data = "live_data";

    /**
     * 完结的影视剧页面有点击成功安装并打开
     */
    public static final String PUSH_VIDEO_SUCCESS = "PUSH_VIDEO_SUCCESS";

    /**
     * 是否显示打分弹窗
     */
    public static final String SHOW_SCORE_DIALOG = "SHOW_SCORE_DIALOG";

    /**
     * 是否显示去开通VIP弹窗
     */
    public static final String SHOW_PAY_DIALOG = "SHOW_PAY_DIALOG";

    /**
     * 当日已提示次数
     */
    public static final String TIP_DIALOG_SHOW_TIME = "TIP_DIALOG_SHOW_TIME";

    /**
     * 上一次提示打分的时间戳
     */
    public static final String SCORE_DIALOG_SHOW_TIME = "SCORE_DIALOG_SHOW_TIME";

    /**
     * 应用分享地址
     */
    public static final String SHARE_URL = "SHARE_URL";

    /**
     * share bitmap icon
     */
    public static final String SHARE_ICON = "SHARE_ICON";
    public static final String SHARE_TITLE = "SHARE_TITLE";
    public static final String SHARE_MSG = "SHARE_MSG";

    /**
     * 收藏夹的分享地址和应用的分享地址配置分开
     */
    public static final String SHARE_BOOKMARK_URL = "SHARE_BOOKMARK_URL";
    public static final String SHARE_BOOKMARK_TITLE = "SHARE_BOOKMARK_TITLE";
    public static final String SHARE_BOOKMARK_MSG = "SHARE_BOOKMARK_MSG";
    public static final String SHARE_BOOKMARK_ICON = "SHARE_BOOKMARK_ICON";

    /**
     * WGZ广告的总开关
     */
    public static final String WGZ_AD_SWITCH = "WGZ_AD_SWITCH";
    /**
     * 网页顶部banner广告引擎key
     */
    public static final String CURRENT_ENGINE_KEY = "CURRENT_ENGINE_KEY";

    /**
     * 猜你想看开关
     */
    public static final String VIDEO_RECMD_SWITCH = "VIDEO_RECMD_SWITCH";

    /**
     * 广告提示的时间间隔
     */
    public static final String TIP_TIME_INTERVAL  = "TIP_TIME_INTERVAL";

    /**
     * 状态栏搜索的用于拉起关键字的网址
     */
    public static final String ENGINE_SEARCH_URL  = "ENGINE_SEARCH_URL";

    /**
     * 日志到本地文件的开关
     */
    public static final String LOCAL_LOG_SWITCH  = "LOCAL_LOG_SWITCH";

    /**
     * 最后一次显示完全体验广告弹窗时间
     */
    public static final String LAST_SHOW_DIALOG_TIME  = "LAST_SHOW_DIALOG_TIME";

    /**
     * 历史记录影片信息
     */
    public static final String HISTORY_HOST_INFO  = "HISTORY_HOST_INFO";

    /**
     * 搜索页展示的热门关键词
     */
    public static final String SEARCH_HOT_WORDS  = "SEARCH_HOT_WORDS";

    /**
     * 扫描媒体文件的路径
     */
    public static final String MEDIA_SEARCH_PATH  = "MEDIA_SEARCH_PATH";

    /**
     * 是否有人打赏
     */
    public static final String TIPPED_AMOUNT  = "TIPPED_AMOUNT";

    /**
     * 血雨腥风开关
     */
    public static final String BLOODY_SWITCH  = "BLOODY_SWITCH";

    /**
     * 穿山甲聚合开关
     */
    public static final String CDJM_SWITCH  = "CDJM_SWITCH";

    /**
     * 优博科技聚合开关
     */
    public static final String YBKJ_SWITCH  = "YBKJ_SWITCH";

    public static final String SHARE_REQUEST_SHOW_PREDICATE = "SHARE_REQUEST_SHOW_PREDICATE";

    public static final String SHARE_TIME_INTERVAL = "SHARE_TIME_INTERVAL";

    public static final String CAN_FREE_BY_SHARE_THROUGH_MYF = "CAN_FREE_BY_SHARE_THROUGH_MYF";

    /**
     * true表示这次升级是新用户，false是老用户
     */
    public static final String IS_NEW_USER  = "IS_NEW_USER";

    /**
     * 是否要显示新用户分享的背景
     */
    public static final String SHARE_NEW_USER_BG  = "SHARE_NEW_USER_BG";

    /**
     * 是否要显示老用户分享的背景
     */
    public static final String SHARE_OLD_USER_BG  = "SHARE_OLD_USER_BG";

    /**
     * 显示投屏成功的背景
     */
    public static final String SHARE_CAST_SUCCESS_BG  = "SHARE_CAST_SUCCESS_BG";

    /**
     * 开通VIP
     */
    public static final String RENEW_BG  = "RENEW_BG";

    /**
     *进入后台的时间，用于控制启动广告显示逻辑
     */
    public static final String APP_BACK_TIME  = "APP_BACK_TIME";

    /**
     * 缓存投屏域名
     */
    public static final String SAVED_CAST_DOMAIN  = "SAVED_CAST_DOMAIN";

    /**
     * 网页Debug模式；
     */
    public static final String WEBSITE_DEBUG_ON  = "WEBSITE_DEBUG_ON";
    /**
     * 用户真实ID
     */
    public static final String USER_REAL_ID  = "USER_REAL_ID";

    /**
     * 用户领quan的ID
     */
    public static final String USER_OPEN_ID  = "USER_OPEN_ID";

    /**
     * 隐私协议是否接受
     */
    public static final String PRIVACY_PROTOCOL  = "PRIVACY_PROTOCOL";

    /***
     * 穿山甲下载广告，点击按钮时APP，H5
     */
    public static final String CSJ_DOWNLOAD_TYPE  = "CSJ_DOWNLOAD_TYPE";

    /**
     * 穿山甲开屏按钮APP,H5
     */
    public static final String CSJ_SPLASH_BUTTON_TYPE  = "CSJ_SPLASH_BUTTON_TYPE";

    /**
     * 是否请求权限先
     */
    public static final String CSJ_REQUEST_PERMISSION = "CSJ_REQUEST_PERMISSION";


}
