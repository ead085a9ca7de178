package com.torvizo.wkhelper.common;

import android.app.Application;

import java.net.InetAddress;

/**
 * 设备接口
 */
public abstract class DeviceBridge {

    /**
     * 获取端口号
     * @return port
     */
    public abstract int getPort();

    /**
     * 是否启用
     * @param scope 范围
     * @return 是否启用
     */
    public abstract boolean isEnabled(int scope);

    /**
     * 是否可用
     * @return 是否可以使用
     */
    public abstract boolean isValid(String message);

    /**
     * 是否允许访问
     * @return 是否允许
     */
    public abstract boolean isAllowed(String message);

    /**
     * 配置模式
     *
     * @param mode 模式
     */
    public abstract void setMode(int mode);

    /**
     * 描述文字
     * @return 描述文字
     */
    public abstract String describe();

    /**
     * 运行状态
     * @return 是否在运行中
     */
    public abstract boolean isRunning();

    /**
     * 是否支持某模式
     * @param condition 功能项
     * @return 是否支持
     */
    public abstract boolean isFeatureEnabled(int condition);

    /**
     * 指定地址进行连接
     * @param host 地址
     * @param supportedFlags 支持功能
     * @return 是否成功
     */
    public abstract boolean probeAddress(InetAddress host, boolean supportedFlags);

    /**
     * 指定网络接口绑定服务
     * @param inf 接口
     * @param suffix 文本信息
     * @param supportedFlags 支持功能
     * @return 是否成功
     */
    public abstract boolean bindAddress(InetAddress inf, String suffix, boolean supportedFlags);

    /**
     * 连接主机
     * @param host 主机IP
     * @param supportedFlags 支持功能
     * @return 是否成功
     */
    public abstract boolean connectHost(String host, InetAddress inf, boolean supportedFlags);

    /**
     * 连接监听
     *
     * @param info  状态信息
     */
    public void onNotice(String info) {}

    /**
     * 指定设备连接
     * @param deviceName 设备名
     * @param model 设备型号
     * @param host 主机IP
     * @param supportedFlags 支持功能
     * @return 是否成功
     */
    public abstract boolean connectWith(String host, String deviceName, String model, InetAddress inf, boolean supportedFlags);

    /** 消息处理
     * @param msg 消息文本
     * @return 是否已处理
     */
    public boolean isHandled(String msg) {
        // By default every message is reported as unhandled. Subclasses override this to claim the
        // messages they process.
        return false;
    }

    /**
     * 发起Socket连接
     * @param state 协议状态
     * @param host IP地址
     * @param port 端口号
     * @param supportedFlags 支持功能
     * @return 是否成功
     */
    public abstract boolean connectTo(int state, InetAddress host, String port, boolean supportedFlags);

    /**
     * 发送数据
     * @param msgType 类型
     * @param address 地址
     * @param flush 是否刷新缓存
     */
    public abstract boolean sendTo(int msgType, InetAddress address, boolean flush);

    /**
     * 初始化的Application对象
     * @param app app对象
     */
    public abstract void initialize(Application app);

    /**
     * 是否就绪
     */
    public abstract boolean isReady();

    /**
     * 设置窗口大小
     * @param w 宽度
     * @param h 高度
     * @param x 横坐标
     * @param y 纵坐标
     */
    public abstract void setWindowRect(float w, float h, int x, int y);

    /**
     * 设置设备尺寸
     * @param w 宽度
     * @param h 高度
     */
    public abstract void setDimensions(int w, int h);
}
