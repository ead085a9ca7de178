/*
 * Lazily creates a single Otto event Bus on the first call and returns that same instance
 * afterwards.
 */
package com.torvizo.wkcast.event;

public class SharedHolder {
    private static com.squareup.otto.Bus instance;

    public static com.squareup.otto.Bus getInstance() {
        if (null == instance) {
            instance = new com.squareup.otto.Bus();
        }
        return instance;
    }
}
