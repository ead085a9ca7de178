package com.torvizo.wkcast

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvizo.stubs.backend.BackendServer
import com.torvizo.wkcast.ad.AdConfigManager
import com.torvizo.wkcast.config.ApiClient
import com.torvizo.wkcast.config.ConfigClient
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.impl.wkremote.WKRemoteDevice
import com.torvizo.wkcast.main.MainActivity
import com.torvizo.wkcast.util.SharedPrefsHelper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Runs the main looper until cond holds (30 s at most: the first pinyin lookup, ICU's, takes seconds), while real
 * time passes for the servers a test talks to (backend, TV); with a step, the looper's clock moves on that many ms a
 * turn, keeping pace with them.
 */
fun idleUntil(what: String, step: Long = 0, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30000
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        if (cond()) return
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    throw AssertionError("timed out: $what")
}

/** An address where no backend answers. */
const val NO_BACKEND = "http://127.0.0.1:9"

/** Config values as the app gets them when the backend can't be reached: cached, then loaded. */
fun cacheConfig(vararg values: Pair<String, Any>) {
    val app = CastApplication.getInstance()
    values.forEach { (key, value) -> SharedPrefsHelper.putPreference(app, key, value) }
    val baseUrl = ApiClient.baseUrl
    ApiClient.baseUrl = NO_BACKEND
    ConfigClient.load(app)
    ApiClient.baseUrl = baseUrl
}

/** The stand-in backend on a free port as the app's backend; the ad config is asked for anew (an earlier test may have left a fetch unanswered). */
fun startBackend(): BackendServer {
    val backend = BackendServer.start(0)
    ApiClient.baseUrl = backend.baseUrl()
    AdConfigManager::class.java.getDeclaredMethod("onConfig", JSONObject::class.java)
            .apply { isAccessible = true }.invoke(AdConfigManager.getInstance(), null)
    return backend
}

private val homes = ArrayList<ActivityController<MainActivity>>()

/** The app started on its main page; [closeHomes] destroys it after the test. */
fun startHome(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { homes.add(it) }

/** Destroys the main pages a test started, so a late image or answer lands on no window, not in the next test's start. */
fun closeHomes() {
    homes.forEach { it.pause().stop().destroy() }
    homes.clear()
}

/** The texts a view shows, in order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The wkremote TV, once a search has found it (the stand-in TV must be up). */
fun foundTv(step: Long = 0): WKRemoteDevice {
    val store = CastManager.DeviceManager.getInstance().deviceStore
    idleUntil("TV found", step) { store.devices.any { it is WKRemoteDevice } }
    return store.devices.first { it is WKRemoteDevice } as WKRemoteDevice
}
