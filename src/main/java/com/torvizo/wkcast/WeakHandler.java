/*
 * Handler that holds its target only weakly, so subclasses reach it through reference.get()
 * without keeping it reachable.
 */
package com.torvizo.wkcast;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class WeakHandler<T> extends Handler {
    protected WeakReference<T> reference;

    public WeakHandler(T object) {
        reference = new WeakReference<>(object);
    }

}
