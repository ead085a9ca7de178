/*
 * Turns Tencent XG push callbacks into analytics events. Registration outcome, notification opened
 * or cleared, and notification shown each send an event, while the unregister, tag and
 * text-message callbacks do nothing.
 */
package com.torvizo.wkcast.push;

import android.content.Context;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.torvizo.wkcast.analytics.Analytics;

public class TXPushMessageReceiver extends XGPushBaseReceiver {

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        // Concatenating with an empty string turns a null result into the text null instead of
        // throwing.
        String result = message + "";
        if (errorCode == 0) {
            result += "注册成功";
        } else {
            result += "注册失败错误码：" + errorCode;
        }
        Analytics.onEvent(context, "push_message_register_result", result);
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) { }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) { }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) { }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) { }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        // Action types other than 0 and 2 leave result empty, yet the clicked-result event is
        // still sent with that empty label.
        String result = "";
        // Action type 0: notification opened, 2: notification cleared
        if (message.getActionType() == 0L) {
            result = "通知被打开 :" + message;
        } else if (message.getActionType() == 2L) {
            result = "通知被清除 :" + message;
            // A cleared notification fires two events: this one keyed by title, then the generic
            // clicked-result one below.
            Analytics.onEvent(context, "push_message_cleared", message.getTitle());
        }
        Analytics.onEvent(context, "push_message_notifaction_clicked_result", result);
    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult message) {
        // Sent with no label, so only the count of shown notifications is recorded.
        Analytics.onEvent(context, "push_message_notifaction_showed_result");
    }

}
