package com.torvizo.wkcast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ListView
import com.torvizo.stubs.backend.BackendServer
import com.torvizo.wkcast.config.ConfigClient
import com.torvizo.wkcast.device.DeviceDialogFragment
import com.torvizo.wkcast.http.server.LocalHttpServer
import com.torvizo.wkcast.main.MainActivity
import com.torvizo.wkcast.maintab.TabBallGroup
import com.torvizo.wkcast.util.SharedPrefsHelper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import com.torvizo.stubs.tv.StandInTv
import java.io.File

/**
 * The start command (README): starts the stand-in backend (stubs/server), runs the app as its host would, prints the texts the screen shows
 * and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    companion object {
        private lateinit var backend: BackendServer

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = BackendServer.start(BackendServer.PORT)
            println("backend stand-in at " + backend.baseUrl())
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.stop()
    }

    @Test
    fun start() {
        // The application asked the backend for its config at start; wait for the answer.
        val prefs = CastApplication.getInstance().getSharedPreferences("preference", 0)
        idleUntil("config") { prefs.contains(SharedPrefsHelper.LIVE_SWITCH) }
        println("config: liveSwitch=${ConfigClient.liveSwitch.value()} scoreDialogShowTime=${ConfigClient.scoreDialogShowTime.value()} " +
                "urlScheme=${ConfigClient.urlScheme.value()} shareUrl=${ConfigClient.shareUrl.value()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the home page asks the backend for its rows; wait for them, then a little for the images
        val list = activity.findViewById<View>(R.id.fragment_main_listview)
        idleUntil("home rows") { list.visibility == View.VISIBLE }
        repeat(50) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        val screen = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        printTexts(screen)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to target/screen.png")
        // the live tab ("直播"): its categories as tabs and the first category's channels, from the backend
        activity.findViewById<TabBallGroup>(R.id.main_tabs).checkPosition(1)
        val live = activity.supportFragmentManager.findFragmentByTag("tab1")!!.view!!
        idleUntil("live channels") { (live.findViewById<ListView>(R.id.live_list)?.adapter?.count ?: 0) > 0 }
        repeat(50) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        println("== live tab")
        printTexts(screen)
        // the stand-in TV runs in-process; the device dialog ("search device") finds it
        val tv = StandInTv(12104, "Stand-in TV").begin()
        try {
            DeviceDialogFragment().show(activity.supportFragmentManager, "device_dialog")
            repeat(50) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
            println("== device dialog")
            activity.supportFragmentManager.findFragmentByTag("device_dialog")?.view?.let { printTexts(it) }
        } finally {
            tv.end()
            LocalHttpServer.instance.stop()
        }
    }

    private fun printTexts(view: View) = texts(view).filter { it.isNotEmpty() }.forEach { println(it) }
}
