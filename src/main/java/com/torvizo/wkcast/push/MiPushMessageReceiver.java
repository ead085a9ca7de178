/*
 * Subclasses the Xiaomi push receiver without overriding anything, keeping its inherited behavior.
 */
package com.torvizo.wkcast.push;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MiPushMessageReceiver extends PushMessageReceiver {
}
