package com.torvizo.wkcast

import android.os.Looper
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.config.ConfigClient
import com.torvizo.wkcast.util.SharedPrefsHelper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper until cond holds, while real time passes for the servers a test talks to (backend, TV); with a
 * step, the looper's clock moves on that many ms a turn, keeping pace with them.
 */
fun idleUntil(what: String, step: Long = 0, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        if (cond()) return
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    throw AssertionError("timed out: $what")
}

/** Config values as the app gets them when the backend can't be reached: cached, then loaded. */
fun cacheConfig(vararg values: Pair<String, Any>) {
    val app = CastApplication.getInstance()
    values.forEach { (key, value) -> SharedPrefsHelper.putPreference(app, key, value) }
    val baseUrl = ApiClient.baseUrl
    ApiClient.baseUrl = "http://127.0.0.1:9"
    ConfigClient.load(app)
    ApiClient.baseUrl = baseUrl
}
