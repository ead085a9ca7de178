/*
 * Receives Meizu push SDK callbacks for registration, messages, switch status, tags and aliases,
 * and ignores every one of them, keeping no state and forwarding nothing.
 */
package com.torvizo.wkcast.push;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class MeizuPushMessageReceiver extends MzPushMessageReceiver {

    /**
     * The platform token delivered here is not stored, so nothing in this class can use it later.
     */
    @Override
    public void onRegister(Context context, String platformToken) {
    }

    /**
     * Pass-through messages are dropped without any analytics event.
     */
    @Override
    public void onMessage(Context context, String text) {

    }

    @Override
    public void onUnRegister(Context context, boolean result) {
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus data) {
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus data) {
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus data) {
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus data) {
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus data) {
    }
}
