/*
 * Pairs a tab id with its label and icon resource ids.
 */
package com.torvizo.wkcast.maintab;

public class TabBallItem {

    public int tabId;
    public int textRes;
    public int iconRes;

    public TabBallItem(int tabId, int textRes, int iconRes) {
        this.tabId = tabId;
        this.textRes = textRes;
        this.iconRes = iconRes;
    }
}
