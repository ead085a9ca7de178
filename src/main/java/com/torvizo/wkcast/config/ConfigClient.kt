package com.torvizo.wkcast.config

/**
 * The app's switches and values, each on its default until the backend gives another.
 */
object ConfigClient {
    /** 0: the live tab and the home page's live row show; 1: the live tab is left out. */
    val liveSwitch = ConfigValue(0)
}

class ConfigValue<T>(@Volatile private var current: T) {
    fun value(): T = current

    fun getValue(): T = current

    fun getState(): T = current

    fun isOpen(): Boolean = current == 1

    fun set(value: T) {
        current = value
    }
}
