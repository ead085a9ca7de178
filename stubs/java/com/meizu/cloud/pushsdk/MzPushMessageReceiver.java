/* Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk, not served): the receiver base. It hands a push message,
 * a registration and an unregistration broadcast to their callbacks; the status callbacks answer the SDK's
 * PushManager calls, which the app does not make. */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    private static final String MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";
    private static final String REGISTER = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    private static final String UNREGISTER = "com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MESSAGE.equals(intent.getAction())) onMessage(context, intent.getStringExtra("message"));
        else if (REGISTER.equals(intent.getAction())) onRegister(context, intent.getStringExtra("pushId"));
        else if (UNREGISTER.equals(intent.getAction())) onUnRegister(context, intent.getBooleanExtra("result", false));
    }

    public abstract void onRegister(Context context, String pushId);

    public abstract void onMessage(Context context, String message);

    public abstract void onUnRegister(Context context, boolean result);

    public abstract void onPushStatus(Context context, PushSwitchStatus status);

    public abstract void onRegisterStatus(Context context, RegisterStatus status);

    public abstract void onUnRegisterStatus(Context context, UnRegisterStatus status);

    public abstract void onSubTagsStatus(Context context, SubTagsStatus status);

    public abstract void onSubAliasStatus(Context context, SubAliasStatus status);
}
