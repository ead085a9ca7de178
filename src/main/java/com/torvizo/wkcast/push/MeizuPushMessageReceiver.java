package com.torvizo.wkcast.push;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.d.b.b_2;
import com.meizu.cloud.pushsdk.d.b.c_2;
import com.meizu.cloud.pushsdk.d.b.d_2;
import com.meizu.cloud.pushsdk.d.b.e_2;
import com.meizu.cloud.pushsdk.d.b.f_2;

/**
 * Every callback is overridden with an empty body, so all Meizu push results and messages
 * delivered here are ignored.
 */
public class MeizuPushMessageReceiver extends MzPushMessageReceiver {

    @Override
    public void a(Context context, String platformToken) {
    }

    @Override
    public void b(Context context, String text) {

    }

    @Override
    public void a(Context context, boolean result) {
    }

    @Override
    public void a(Context context, b_2 data) {
    }

    @Override
    public void a(Context context, c_2 data) {
    }

    @Override
    public void a(Context context, f_2 data) {
    }

    @Override
    public void a(Context context, e_2 data) {
    }

    @Override
    public void a(Context context, d_2 data) {
    }
}
