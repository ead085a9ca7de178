/* Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk, not served): the receiver base. The app's receiver overrides
 * none of the SDK's callbacks, so a push broadcast is only logged. */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MiPush", "received " + intent.getAction());
    }
}
