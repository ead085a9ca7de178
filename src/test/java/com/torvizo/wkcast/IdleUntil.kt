package com.torvizo.wkcast

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds, while real time passes for the servers a test talks to (backend, TV). */
fun idleUntil(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 8000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    throw AssertionError("timed out: $what")
}
