/*
 * Sends an analytics event when a remotely configured SDK switch is on for the app's current
 * channel. Each public check reads its switch state and channel list from ConfigClient, passes
 * them to isSwitchEnabled, and prints any exception's stack trace instead of passing it to the
 * caller.
 */
package com.torvizo.wkcast.main

import android.app.Activity
import com.torvizo.wkcast.config.ConfigClient
import com.torvizo.wkcast.analytics.Analytics
import com.torvizo.wkcast.util.ChannelUtil

object SdkSwitchHelper {

    fun checkCdjmSwitch(activity: Activity) {
        try {
            if (isSwitchEnabled(activity, ConfigClient.cdjmSwitch.isOpen(), ConfigClient.cdjmSwitchChannels)) {
                Analytics.onEvent(activity, "cdjm_sdk_open")
            }
        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    fun checkYbkjSwitch(activity: Activity) {
        try {
            if (isSwitchEnabled(activity, ConfigClient.ybkjSwitch.isOpen(), ConfigClient.ybkjSwitchChannels)) {
                Analytics.onEvent(activity, "ybkj_sdk_open")
            }
        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    // 开关打开，且渠道在列表中（或列表含 "all"）时生效
    private fun isSwitchEnabled(activity: Activity, isOpen: Boolean, supportChannels: java.util.ArrayList<String>): Boolean {
        val currentChannel = ChannelUtil.getChannel(activity)
        val result = supportChannels.contains(currentChannel)
        val useAll = supportChannels.contains("all")
        // For example, isOpen true with channels ["all"] enables any channel, while isOpen false
        // disables every channel whatever the list holds.
        return isOpen && (result || useAll)
    }

}
