/* Stand-in for Umeng's share platforms (com.umeng.socialize, not served), each with the package of its app. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"), WEIXIN_CIRCLE("com.tencent.mm"), SINA("com.sina.weibo"), QQ("com.tencent.mobileqq");

    public final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }
}
