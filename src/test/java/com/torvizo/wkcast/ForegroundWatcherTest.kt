/*
 * Checks that a ForegroundWatcher registered on the application reports nothing when the main
 * activity first starts. It also checks that a back time is stored when the activity stops, and
 * that background then foreground are reported once it stops and comes back.
 */
package com.torvizo.wkcast

import com.torvizo.wkcast.util.SharedPrefsHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForegroundWatcherTest {

    @After
    fun tearDown() = closeHomes()

    @Test
    fun goingToTheBackgroundAndBackIsReported() {
        val app = CastApplication.getInstance()
        val calls = mutableListOf<String>()
        ForegroundWatcher().register(app, object : ForegroundWatcher.ForegroundListener {
            override fun onForeground() { calls += "foreground" }
            override fun onBackground() { calls += "background" }
        })
        val controller = startHome()
        assertEquals(emptyList<String>(), calls)
        controller.pause().stop()
        // The default is 0, so a positive value shows that the stop stored a time.
        assertTrue(SharedPrefsHelper.getPreference(app, SharedPrefsHelper.APP_BACK_TIME, 0L) as Long > 0)
        controller.restart().start().resume()
        assertEquals(listOf("background", "foreground"), calls)
    }
}
