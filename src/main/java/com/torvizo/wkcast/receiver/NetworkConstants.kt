package com.torvizo.wkcast.receiver

/**
 * 默认的wifi名字占位
 */
private const val DEFAULT_WIFI_PLACEHOLDER = "DEFAULT_WIFI_PLACEHOLDER"
