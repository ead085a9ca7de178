package com.torvizo.wkhelper.common;

import android.app.Application;

/**
 * 初始化
 */
public abstract class AppInitializer {

    /**
     * 初始化
     * @param context 上下文对象
     */
    public abstract void initialize(Application context);
}
