package com.torvizo.wkcast.event;

public class SharedHolder {
    private static com.i.a.b_2 instance;

    public static com.i.a.b_2 getInstance() {
        if (null == instance) {
            instance = new com.i.a.b_2();
        }
        return instance;
    }
}
