/*
 * Turns Activity lifecycle callbacks into app-wide foreground and background events for a single
 * listener. register stores the listener and hooks the callbacks into the Application, and
 * unregister removes the callbacks but keeps the listener reference. A count of started activities
 * sends onBackground when it drops to zero and onForeground when it rises to one. If
 * onActivityCreated runs while the count is zero, a flag makes the next start silent. So the first
 * start after such a create sends no onForeground, and that includes the very first launch.
 */
package com.torvizo.wkcast;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundWatcher {

    /**
     * Read on every transition and replaced by each register call; while it is null, transitions
     * are counted but nobody is told.
     */
    private ForegroundListener listener;

    public void register(Application application, ForegroundListener listener) {
        this.listener = listener;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void unregister(Application application) {
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {

                // Activities between onStart and onStop. Example: A starts (1, foreground), B
                // starts (2), A stops (1, nothing), B stops (0, background).
                private int startedCount = 0;
                private boolean ignoreNextStart = false;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // 从后台返回前台时，最后一个Activity会先回调onCreate再回调onStart
                    // 如果此时为后台状态，不会计入
                    if (startedCount == 0) {
                        ignoreNextStart = true;
                    }
                }


                @Override
                public void onActivityStarted(Activity activity) {
                    startedCount ++;
                    if (ignoreNextStart) {
                        ignoreNextStart = false;
                    } else if (startedCount == 1) {
                        if (listener != null) {
                            listener.onForeground();
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    startedCount --;
                    if (startedCount == 0) {
                        if (listener != null) {
                            listener.onBackground();
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };

    public interface ForegroundListener {
        void onForeground();
        void onBackground();
    }

}
