package com.torvizo.wkcast.pushlocalresource

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.torvizo.stubs.tv.StandInTv
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.discover.ConnectDeviceListener
import com.torvizo.wkcast.device.impl.wkremote.WKRemoteDevice
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.main.MainActivity
import com.torvizo.wkcast.maintab.TabBallAdapter
import com.torvizo.wkcast.widget.OrientationViewPager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalMediaTest {
    companion object {
        val tv: StandInTv by lazy { StandInTv(12104, "Stand-in TV").begin() }

        @AfterClass
        @JvmStatic
        fun endTv() = tv.end()
    }

    private val app get() = CastApplication.getInstance()
    private lateinit var store: TestMediaStore

    @Before
    fun freshMediaStore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        store = Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        // the scanner (with its cache) and the bus are app-wide: each test starts without them
        for (holder in listOf(LocalResourceManager::class.java, SharedHolder::class.java)) {
            holder.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until cond holds; with a screen, also 16 ms frames of it (a page settling runs in them). */
    private fun idleUntil(what: String, screen: View? = null, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (screen == null) 0 else 16))
            screen?.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
            if (cond()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out: $what")
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A photo file in a folder of the phone, and its row in the media store. */
    private fun photo(bucket: String, name: String, added: Int) = File(app.cacheDir, "DCIM/$bucket/$name").apply {
        parentFile!!.mkdirs()
        writeBytes(png())
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_data", path); put("_display_name", name); put("mime_type", "image/png")
            put("date_added", added); put("bucket_display_name", bucket)
        })
    }

    private fun connectTv(): WKRemoteDevice {
        tv.toString()
        app.discoveryManager.apply { stop(); start() }
        val manager = CastManager.DeviceManager.getInstance()
        idleUntil("TV found") { manager.deviceStore.devices.any { it is WKRemoteDevice } }
        val device = manager.deviceStore.devices.first { it is WKRemoteDevice } as WKRemoteDevice
        device.connect(app, object : ConnectDeviceListener {
            override fun onConnected() {}
            override fun onPairingRequired() {}
            override fun onFailed() {}
        })
        return device
    }

    private fun texts(view: View, ids: List<Int>) = ids.joinToString(" ") { view.findViewById<TextView>(it).text }

    @Test
    fun myTabOpensTheLocalPhotosAndMusicPages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(TabBallAdapter.TabDefaults.TAB_MY).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.my_local_image).performClick()
        assertEquals(PushLocalImageMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.my_local_music).performClick()
        assertEquals(PushLocalMusicActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun photoFoldersShowNameCountAndCoverOrTheEmptyState() {
        val none = Robolectric.buildActivity(PushLocalImageMainActivity::class.java).setup()
        idleUntil("empty state") { none.get().findViewById<View>(R.id.push_media_empty).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.push_image_empty_hint), none.get().findViewById<TextView>(R.id.empty_base_text).text)
        none.pause()

        photo("Camera", "a.png", 100)
        photo("Trip", "b.png", 300)
        photo("Camera", "c.png", 200)
        val page = Robolectric.buildActivity(PushLocalImageMainActivity::class.java).setup().get()
        val grid = page.findViewById<GridView>(R.id.forscreen_gridview)
        idleUntil("folders") { grid.childCount == 2 }
        val cells = (0..1).map { grid.getChildAt(it) }
        val labels = listOf(R.id.forscreen_grid_item_foldername, R.id.forscreen_grid_item_filecount)
        assertEquals(listOf("Trip (1)", "Camera (2)"), cells.map { texts(it, labels) })
        idleUntil("covers") { cells.all { it.findViewById<ImageView>(R.id.forscreen_grid_item_image0).drawable != null } }
        grid.performItemClick(cells[1], 1, 1)
        val folder = shadowOf(page).nextStartedActivity
        assertEquals(PushLocalImageFolderActivity::class.java.name, folder.component!!.className)
        assertEquals("Camera", folder.getStringExtra("INTENT_KEY_FOLDER_NAME"))
    }

    @Test
    fun aFolderImageCastsToTheTvThenSwipingAndAutoplayCastTheNextOnes() {
        connectTv()
        val files = (1..3).map { photo("Camera", "p$it.png", 100 - it) }
        fun cast(file: File) = tv.playingUrl?.contains(URLEncoder.encode(file.path, "utf-8")) == true
        val folders = Robolectric.buildActivity(PushLocalImageMainActivity::class.java).setup().pause().get()
        PushLocalImageFolderActivity.launch(folders, "Camera")
        val folder = Robolectric.buildActivity(PushLocalImageFolderActivity::class.java, shadowOf(folders).nextStartedActivity).setup().get()
        val images = folder.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as GridView
        idleUntil("folder images") { images.childCount == 3 }
        images.performItemClick(images.getChildAt(1), 1, 1)
        val controller = Robolectric.buildActivity(PushLocalImageActivity::class.java, shadowOf(folder).nextStartedActivity).setup()
        val page = controller.get()
        idleUntil("the tapped image cast") { cast(files[1]) }
        assertEquals(273 to "image/png", tv.lastKind to tv.fetchedType)
        assertEquals(files[1].length(), tv.fetchedBytes)
        val counter = page.findViewById<TextView>(R.id.actionbar_right)
        assertEquals("2/3", counter.text)

        val pager = page.findViewById<OrientationViewPager>(R.id.forscreen_single_viewpager)
        pager.beginFakeDrag()
        pager.fakeDragBy(-pager.width * 0.7f)
        pager.endFakeDrag()
        idleUntil("swiped to the next image", page.window.decorView) { cast(files[2]) }
        assertEquals("3/3", counter.text)

        val title = page.findViewById<TextView>(R.id.pushscreen_title)
        page.findViewById<View>(R.id.btn).performClick()
        assertEquals(app.getString(R.string.slideshow_ing), title.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil("autoplay wrapped to the first image") { cast(files[0]) }
        assertEquals("1/3", counter.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil("autoplay moved on", page.window.decorView) { cast(files[1]) }
        page.findViewById<View>(R.id.btn).performClick()
        assertEquals(app.getString(R.string.touping_ing), title.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        Thread.sleep(200)
        assertTrue(cast(files[1]))

        page.findViewById<View>(R.id.pushscreen_title_back).performClick()
        assertTrue(page.isFinishing)
    }
}
