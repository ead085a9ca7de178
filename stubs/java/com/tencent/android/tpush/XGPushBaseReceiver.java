/* Stand-in for the Tencent XG push SDK (com.tencent.android.tpush, not served): the receiver base. A PUSH_MESSAGE
 * broadcast is a text message; a FEEDBACK broadcast carries in "type" which result it is (the constants below),
 * with "errorCode", "title", "content", "actionType" (0 opened, 2 cleared), "tag" and "token" as that result needs. */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final int REGISTER = 1, UNREGISTER = 2, SET_TAG = 3, DELETE_TAG = 4, CLICKED = 5, SHOWED = 6;

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        if ("com.tencent.android.tpush.action.PUSH_MESSAGE".equals(intent.getAction())) {
            // The message handed on is empty in this stub, unlike the XG SDK, whose
            // XGPushTextMessage carries the title, content and custom content.
            onTextMessage(context, new XGPushTextMessage());
            return;
        }
        int errorCode = intent.getIntExtra("errorCode", 0);
        switch (intent.getIntExtra("type", 0)) {
            case REGISTER:
                onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra("token")));
                break;
            case UNREGISTER:
                onUnregisterResult(context, errorCode);
                break;
            case SET_TAG:
                onSetTagResult(context, errorCode, intent.getStringExtra("tag"));
                break;
            case DELETE_TAG:
                onDeleteTagResult(context, errorCode, intent.getStringExtra("tag"));
                break;
            case CLICKED:
                onNotifactionClickedResult(context, new XGPushClickedResult(title, content, intent.getLongExtra("actionType", 0)));
                break;
            case SHOWED:
                // The result is empty in this stub; the XG SDK's XGPushShowedResult carries the
                // notification's title and content.
                onNotifactionShowedResult(context, new XGPushShowedResult());
                break;
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
