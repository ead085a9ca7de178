/*
 * Checks the phone's local photo, video and music pages under Robolectric, using a TestMediaStore
 * provider registered under the "media" authority. Each test writes files under the app cache
 * directory and matching rows through the content resolver. It then opens an activity and idles
 * the main looper until the expected view state or TV state shows up. LocalResourceManager and
 * SharedHolder keep static instances, so freshMediaStore clears them before every test, and
 * tearDown removes the current device and every non-phone device. A single TV object is shared by
 * the class: it starts on first read and is ended after the last test.
 */
package com.torvizo.wkcast.pushlocalresource

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.squareup.otto.Subscribe
import com.torvizo.stubs.tv.StandInTv
import com.torvizo.wkcast.CastApplication
import com.torvizo.wkcast.R
import com.torvizo.wkcast.closeHomes
import com.torvizo.wkcast.foundTv
import com.torvizo.wkcast.idleUntil
import com.torvizo.wkcast.startHome
import com.torvizo.wkcast.texts
import com.torvizo.wkcast.device.CastManager
import com.torvizo.wkcast.device.PhoneDevice
import com.torvizo.wkcast.device.discover.ConnectDeviceListener
import com.torvizo.wkcast.device.impl.wkremote.UdpClient
import com.torvizo.wkcast.event.SharedHolder
import com.torvizo.wkcast.http.server.LocalHttpServer
import com.torvizo.wkcast.maintab.TabBallAdapter
import com.torvizo.wkcast.pushlocalresource.entity.Mp3Info
import com.torvizo.wkcast.util.SharedPrefsHelper
import com.torvizo.wkcast.widget.OrientationViewPager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.time.Duration

/** A retriever whose files carry embedded art; it counts its releases. */
@Implements(MediaMetadataRetriever::class)
class ArtRetriever : ShadowMediaMetadataRetriever() {
    /**
     * Static, because Robolectric makes one shadow per retriever while the test sets art and reads
     * released from outside. The test that uses them resets both before it queries.
     */
    companion object {
        var art = ByteArray(0)
        var released = 0
    }

    /**
     * Every retriever reports the same art, whatever data source it was given. So any folder song
     * read this way gets these bytes as its embedded picture.
     */
    @Implementation
    protected fun getEmbeddedPicture(): ByteArray = art

    /**
     * Only counted: the song-query test expects one release per query that reads a folder song.
     */
    @Implementation
    protected fun release() {
        released++
    }
}

@RunWith(RobolectricTestRunner::class)
class LocalMediaTest {
    /**
     * tv is lazy, so the TV on port 12104 begins only when a test first reads it. endTv reads it
     * too, so if no test did, it begins and ends there.
     */
    companion object {
        val tv: StandInTv by lazy { StandInTv(12104, "Stand-in TV").begin() }

        @AfterClass
        @JvmStatic
        fun endTv() = tv.end()
    }

    /**
     * This is a getter, so each read returns the application instance Robolectric built for the
     * running test.
     */
    private val app get() = CastApplication.getInstance()
    /**
     * A new provider is set before each test; tests use its albumArt folder and its list of
     * handed-out cursors.
     */
    private lateinit var store: TestMediaStore

    @Before
    fun freshMediaStore() {
        store = Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        // the scanner (with its cache) and the bus are app-wide: each test starts without them
        for (holder in listOf(LocalResourceManager::class.java, SharedHolder::class.java)) {
            // Passing null as the target works only because instance is a static field.
            // getDeclaredField throws if either class has no field by that exact name, and setup
            // then fails for every test.
            holder.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** The main page is closed, and the device manager is app-wide too: the TV and the services found while it ran don't outlive a test. */
    @After
    fun tearDown() {
        closeHomes()
        val manager = CastManager.DeviceManager.getInstance()
        // The current device is cleared before devices are removed, so the manager doesn't keep
        // one that the store no longer holds.
        manager.setCurrentDevice(null)
        // filter builds a separate list, so removing from the store doesn't happen while its own
        // list is being walked. PhoneDevice entries stay; PlayerTest takes the store's first
        // device as a PhoneDevice.
        manager.deviceStore.devices.filter { it !is PhoneDevice }.forEach { manager.deviceStore.remove(it) }
    }

    /** A frame of the screen (a page settling runs in them). */
    private fun frame(screen: View) = screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))

    /**
     * Compresses an 8x8 ARGB bitmap to PNG, so photo covers and album-art reads get a real
     * decodable image. PNG is lossless and ignores the quality argument of 100.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A photo file in a folder of the phone, and its row in the media store. */
    private fun photo(bucket: String, name: String, added: Int) = File(app.cacheDir, "DCIM/$bucket/$name").apply {
        // The !! holds because the path always ends in DCIM/bucket/name; mkdirs creates the whole
        // chain.
        parentFile!!.mkdirs()
        writeBytes(png())
        // date_added orders the photos and bucket_display_name groups them into folders.
        // TestMediaStore stores the row under kind "images", taken from the URI's second path
        // segment.
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_data", path); put("_display_name", name); put("mime_type", "image/png")
            put("date_added", added); put("bucket_display_name", bucket)
        })
    }

    /** A song file and its row in the media store, with album art for its album. */
    private fun song(name: String, title: String, artist: String = "", duration: Long = 200000, album: Long = 1) =
        File(app.cacheDir, "Music/$name").apply {
            // Each song file is 3000 bytes, and that size goes into _size. The cast test later
            // expects the TV to fetch exactly that many bytes.
            parentFile!!.mkdirs()
            writeBytes(ByteArray(3000))
            // The art file is named by album id, which openFile resolves from the last path
            // segment of an albumart URI. Songs that share an album rewrite the same file with
            // identical bytes.
            File(store.albumArt, "$album").writeBytes(png())
            app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("_data", path); put("title", title); put("artist", artist); put("album", "LP$album")
                put("album_id", album); put("duration", duration); put("_size", length()); put("is_music", 1)
            })
        }

    /**
     * Rows of the pinned list and of the search results may carry either textItem or item_name, so
     * one helper reads both kinds.
     */
    private fun rowText(row: View) = (row.findViewById<TextView>(R.id.textItem) ?: row.findViewById(R.id.item_name)).text.toString()

    private fun connectTv() {
        // Reading tv forces it to begin before the UDP search; otherwise the search could run with
        // no TV to find.
        tv.toString()
        UdpClient.getInstance().search()
        // The listener ignores the callback; tests wait on the TV's own recorded state instead.
        foundTv().connect(app, object : ConnectDeviceListener { override fun onConnected() {} })
    }


    @Test
    fun myTabOpensTheLocalPhotosAndMusicPages() {
        val activity = startHome().get()
        activity.findViewById<View>(TabBallAdapter.TabDefaults.TAB_MY).performClick()
        // Idling lets the tab switch finish before the my_local_* views are clicked.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.my_local_image).performClick()
        // nextStartedActivity removes the intent it returns, so each assertion sees only the
        // launch from its own click.
        assertEquals(PushLocalImageMainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.my_local_music).performClick()
        assertEquals(PushLocalMusicActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun photoFoldersShowNameCountAndCoverOrTheEmptyState() {
        val none = Robolectric.buildActivity(PushLocalImageMainActivity::class.java).setup()
        // The freshly registered provider is empty, so the page must reach its empty state and
        // show the photo hint.
        idleUntil("empty state") { none.get().findViewById<View>(R.id.push_media_empty).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.push_image_empty_hint), none.get().findViewById<TextView>(R.id.empty_base_text).text)
        none.pause()

        photo("Camera", "a.png", 100)
        photo("Trip", "b.png", 300)
        photo("Camera", "c.png", 200)
        val page = Robolectric.buildActivity(PushLocalImageMainActivity::class.java).setup().get()
        val grid = page.findViewById<GridView>(R.id.forscreen_gridview)
        // Three photos make two cells, because Camera's two rows merge into one folder.
        idleUntil("folders") { grid.childCount == 2 }
        val cells = (0..1).map { grid.getChildAt(it) }
        // The expected order puts Trip (added 300) ahead of Camera, whose newest photo was added
        // at 200. The count in brackets is the number of photos in the folder.
        assertEquals(listOf("Trip (1)", "Camera (2)"), cells.map { texts(it).joinToString(" ") })
        idleUntil("covers") { cells.all { it.findViewById<ImageView>(R.id.forscreen_grid_item_image0).drawable != null } }
        // Position 2 lies past the two folders, so no page opens. Position 1 is Camera, whose name
        // travels in INTENT_KEY_FOLDER_NAME.
        grid.performItemClick(cells[1], 2, 2)
        assertNull(shadowOf(page).nextStartedActivity)
        grid.performItemClick(cells[1], 1, 1)
        val folder = shadowOf(page).nextStartedActivity
        assertEquals(PushLocalImageFolderActivity::class.java.name, folder.component!!.className)
        assertEquals("Camera", folder.getStringExtra("INTENT_KEY_FOLDER_NAME"))
    }

    @Test
    fun aFolderImageCastsToTheTvThenSwipingAndAutoplayCastTheNextOnes() {
        connectTv()
        // The photos get date_added 99, 98 and 97, so p1 is newest. Grid position 1 is expected to
        // be p2, which is files[1].
        val files = (1..3).map { photo("Camera", "p$it.png", 100 - it) }
        // The TV's URL carries the path URL-encoded, so the encoded form is searched for.
        // playingUrl stays null until something is cast.
        fun cast(file: File) = tv.playingUrl?.contains(URLEncoder.encode(file.path, "utf-8")) == true
        // This page only serves as the host that launch() starts the folder page from.
        val folders = Robolectric.buildActivity(PushLocalImageMainActivity::class.java).setup().pause().get()
        PushLocalImageFolderActivity.launch(folders, "Camera")
        val folder = Robolectric.buildActivity(PushLocalImageFolderActivity::class.java, shadowOf(folders).nextStartedActivity).setup().get()
        val images = folder.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as GridView
        idleUntil("folder images") { images.childCount == 3 }
        images.performItemClick(images.getChildAt(1), 1, 1)
        // The viewer is built from the intent the folder page started, so it receives the folder
        // and the tapped position.
        val page = Robolectric.buildActivity(PushLocalImageActivity::class.java, shadowOf(folder).nextStartedActivity).setup().get()
        idleUntil("the tapped image cast") { cast(files[1]) }
        // The kind value 273 as the TV recorded it, together with the MIME type it saw while
        // fetching the image over HTTP.
        assertEquals(273 to "image/png", tv.lastKind to tv.fetchedType)
        // The fetched byte count equals the file length, so the whole file was served.
        assertEquals(files[1].length(), tv.fetchedBytes)
        val counter = page.findViewById<TextView>(R.id.actionbar_right)
        // The counter is position plus one over the total: tapped index 1 of 3 gives 2/3.
        assertEquals("2/3", counter.text)

        val pager = page.findViewById<OrientationViewPager>(R.id.forscreen_single_viewpager)
        // Drags the pager by 70% of its width: a positive offset moves back a page and a negative
        // one moves forward. A frame is drawn each round because the page settles while drawing.
        fun swipe(by: Float, to: File) {
            pager.beginFakeDrag()
            pager.fakeDragBy(pager.width * by)
            pager.endFakeDrag()
            idleUntil("swiped to ${to.name}", 16) { frame(page.window.decorView); cast(to) }
        }
        swipe(0.7f, files[0]) // back to the first: the opened image was the last cast
        assertEquals("1/3", counter.text)
        swipe(-0.7f, files[1])
        swipe(-0.7f, files[2])
        assertEquals("3/3", counter.text)

        val title = page.findViewById<TextView>(R.id.pushscreen_title)
        // The first click on btn starts the slideshow; the title switches to the slideshow text.
        page.findViewById<View>(R.id.btn).performClick()
        assertEquals(app.getString(R.string.slideshow_ing), title.text)
        // Starting on 3/3, five seconds later the slideshow wraps to the first image, so the
        // counter reads 1/3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil("autoplay wrapped to the first image") { cast(files[0]) }
        assertEquals("1/3", counter.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil("autoplay moved on", 16) { frame(page.window.decorView); cast(files[1]) }
        // The second click stops the slideshow. The six seconds that follow must leave the counter
        // at 2/3.
        page.findViewById<View>(R.id.btn).performClick()
        assertEquals(app.getString(R.string.touping_ing), title.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("2/3", counter.text)

        page.findViewById<View>(R.id.pushscreen_title_back).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun autoplayOnOpeningLastsOverAResumeAndAStartPastTheFolderEndOpensOnItsLast() {
        (1..2).forEach { photo("Camera", "p$it.png", 100 - it) }
        fun open(folder: String, position: Int) = Robolectric.buildActivity(PushLocalImageActivity::class.java,
            Intent(app, PushLocalImageActivity::class.java).putExtra(PushLocalImageActivity.INTENT_KEY_FOLDER_NAME, folder)
                .putExtra(PushLocalImageActivity.INTENT_KEY_INIT_POSITION, position)
                .putExtra(PushLocalImageActivity.INTENT_KEY_AUTO_PLAY, true)).setup()
        // Position 5 is past the two photos, so the page is expected to open on the last one, 2/2,
        // with autoplay on.
        val page = open("Camera", 5)
        val title = page.get().findViewById<TextView>(R.id.pushscreen_title)
        idleUntil("autoplay") { title.text == app.getString(R.string.slideshow_ing) }
        assertEquals("2/2", page.get().findViewById<TextView>(R.id.actionbar_right).text)
        // A pause and resume must keep the slideshow running, so the title still shows the
        // slideshow text.
        page.pause().resume()
        assertEquals(app.getString(R.string.slideshow_ing), title.text)
        page.pause()
        open("Gone", 0) // a folder no longer there opens an empty page
    }

    @Test
    fun videoScanKeepsExternalAndFolderVideosWhenTheInternalVolumeGivesNoCursor() {
        // This row is stored under kind "video". A query on the internal volume gets a null cursor
        // from TestMediaStore, because its first path segment isn't "external".
        val clip = File(app.cacheDir, "Movies/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) }
        app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_data", clip.path); put("_display_name", clip.name); put("mime_type", "video/mp4")
            put("date_added", 100); put("bucket_display_name", "Movies")
        })
        val folder = File(app.cacheDir, "Videos").apply { mkdirs() }
        File(folder, "trip.mp4").writeBytes(ByteArray(100))
        // MEDIA_SEARCH_PATH holds a JSON array of folders that are scanned in addition to the
        // media store.
        SharedPrefsHelper.putPreference(app, "MEDIA_SEARCH_PATH", JSONArray(listOf(folder.path)).toString())
        val lists = ArrayList<List<String>>()
        // An anonymous subscriber on the bus records the names from each VideoListEvent.
        SharedHolder.getInstance().register(object {
            @Subscribe fun videos(event: LocalResourceManager.VideoListEvent) { lists.add(event.items.map { it.name }) }
        })
        LocalResourceManager.getInstance().refreshVideos(app, false)
        idleUntil("videos") { lists.isNotEmpty() }
        // Exactly one event is expected: the media-store video first, then the folder video.
        assertEquals(listOf(listOf("clip.mp4", "trip.mp4")), lists)
    }

    @Test
    @Config(shadows = [ArtRetriever::class])
    fun songQueryClosesItsCursorReleasesItsRetrieverKeepsLongAlbumIdsAndKeepsOneCopyOfFolderArt() {
        // Album id 4294967297 is 2^32 + 1. An Int truncation would give 1, so the art URI must
        // keep the full Long.
        song("big.mp3", "Big", album = 4294967297L)
        val folder = File(app.cacheDir, "Songs").apply { mkdirs() }
        val file = File(folder, "art.mp3").apply { writeBytes(ByteArray(100)) }
        // The folder file's only tag is its title; its art comes from ArtRetriever's bytes.
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Art")
        SharedPrefsHelper.putPreference(app, "MEDIA_SEARCH_PATH", JSONArray(listOf(folder.path)).toString())
        ArtRetriever.art = png()
        ArtRetriever.released = 0
        // Two full queries: the second must return the same folder art again, and each query must
        // release its retriever.
        repeat(2) {
            val songs = MusicLibrary.queryLocalSongs(app).associateBy { it.title }
            assertEquals("content://media/external/audio/albumart/4294967297", songs["Big"]!!.albumArtUri)
            assertEquals(file.path, songs["Art"]!!.path)
            // Reads the song's art URI back through the resolver and expects the exact bytes
            // ArtRetriever returned.
            assertArrayEquals(ArtRetriever.art, app.contentResolver.openInputStream(Uri.parse(songs["Art"]!!.albumArtUri))!!.readBytes())
        }
        // One release per query that reads the folder song, and two queries were run, so the count
        // is two.
        assertEquals(2, ArtRetriever.released)
        // Every cursor the provider handed out, across both rounds, must be closed.
        assertTrue(store.cursors.all { it.isClosed })
        // the art went to no gallery
        assertEquals(0, app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count })
    }

    /**
     * h200dp makes the screen short, so the key column has to scroll, and the drag check below
     * runs on a scrolled column.
     */
    @Test
    @Config(qualifiers = "h200dp")
    fun songsAreGroupedByFirstLetterSearchedAndCastWithTheirAlbumArt() {
        val yesterday = song("y.mp3", "Yesterday", "Beatles")
        // A second song with the same title and artist; the listing and the search both expect
        // only one Yesterday.
        song("y2.mp3", "Yesterday", "Beatles")
        song("q.mp3", "晴天", "周杰伦", album = 2)
        // No artist is given, so row 4 in the listing expects the unknown-singer text.
        song("a.mp3", "爱情", duration = 0, album = 3)
        song("b.mp3", "Apple", "Fruit")
        song("n.mp3", "123", "Nums", duration = 61000)
        song("c.mp3", "Clip", "Short", duration = 30000)
        // songs in a folder of MEDIA_SEARCH_PATH, read from their tags
        val folder = File(app.cacheDir, "Songs").apply { mkdirs() }
        // Folder songs take their title and artist from the shadowed retriever's metadata; a .wma
        // file is included alongside the .mp3.
        for ((name, title) in listOf("zebra.mp3" to "Zebra", "wind.wma" to "Wind")) {
            val file = File(folder, name).apply { writeBytes(ByteArray(100)) }
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_TITLE, title)
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "band")
        }
        SharedPrefsHelper.putPreference(app, "MEDIA_SEARCH_PATH", JSONArray(listOf(folder.path)).toString())

        val page = Robolectric.buildActivity(PushLocalMusicActivity::class.java).setup().get()
        val list = page.findViewById<ListView>(R.id.pinnedListView)
        idleUntil("songs listed") { list.adapter.count > 0 }
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // A header row precedes each group: # for the digit title, then letters. Non-Latin titles
        // fall under a letter: 爱情 under A and 晴天 under Q. Clip (30000 ms) is absent, while 123
        // (61000 ms) and 爱情 (0 ms) are listed.
        assertEquals(listOf("#", "123", "A", "Apple", "爱情", "Q", "晴天", "W", "Wind", "Y", "Yesterday", "Z", "Zebra"), rows.map { rowText(it) })
        assertEquals(app.getString(R.string.unkown_singer), rows[4].findViewById<TextView>(R.id.item_singer).text)
        // Seven songs: nine were seeded, minus the duplicate Yesterday and the 30-second Clip.
        assertEquals(7, PushMusicManager.getInstance().songCount)

        // the A-Z column jumps to a section and shows its letter for 2 s
        val keys = page.findViewById<ListView>(R.id.key_list)
        assertEquals(listOf("#", "A", "Q", "W", "Y", "Z"), (0 until keys.adapter.count).map { keys.adapter.getItem(it) })
        // Tapping key 1 (A) scrolls the list so that the A header, row 2, is the first visible
        // row.
        keys.performItemClick(keys.getChildAt(1), 1, 1)
        idleUntil("jumped to A") { list.firstVisiblePosition == 2 }
        val tip = page.findViewById<TextView>(R.id.yinpin_tips)
        assertEquals(View.VISIBLE to "A", tip.visibility to tip.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, tip.visibility)
        // dragging over the column, scrolled down (a short screen), jumps to the letter under the finger
        keys.setSelection(5)
        shadowOf(Looper.getMainLooper()).idle()
        val at = IntArray(2).also { keys.getLocationOnScreen(it) }
        val q = keys.getChildAt(1)
        for (action in listOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            // Screen coordinates 2 px inside the child's top-left corner, offset by the column's
            // position on screen. A MOVE then an UP, with no DOWN.
            keys.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + q.left + 2f, at[1] + q.top + 2f, 0))
        }
        // The Q header is row 5: #, 123, A, Apple, 爱情, Q.
        idleUntil("jumped to Q") { list.firstVisiblePosition == 5 }
        assertEquals("Q", tip.text.toString())

        // search runs 500 ms after the last edit; back leaves it
        val edit = page.findViewById<EditText>(R.id.music_search_edit)
        val results = page.findViewById<ListView>(R.id.music_search_result)
        // An upper-case query must still match Yesterday.
        edit.setText("YES")
        // At 400 ms the 500 ms wait isn't over, so the results stay hidden; 100 ms more reaches
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, results.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        idleUntil("search result") { results.visibility == View.VISIBLE }
        // A single result, even though two Yesterday songs were seeded.
        assertEquals(listOf("Yesterday"), (0 until results.adapter.count).map { rowText(results.adapter.getView(it, null, results)) })
        edit.setText("zzz")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val none = page.findViewById<View>(R.id.global_search_timeout)
        idleUntil("no result") { none.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.search_local_music_empty, "zzz"), none.findViewById<TextView>(R.id.empty_base_text).text)
        // Back leaves the search: the default layout returns and the text is cleared.
        page.onBackPressed()
        assertEquals(View.VISIBLE to "", page.findViewById<View>(R.id.default_layout).visibility to edit.text.toString())

        // tapping a song casts it through /localmusic; its album art is served at /music_album
        connectTv()
        // rows[10] is Yesterday in the listing checked above.
        val row = rows[10].findViewById<View>(R.id.layout)
        row.performClick()
        idleUntil("song cast") { tv.playingUrl?.contains("/localmusic?path=" + URLEncoder.encode(yesterday.path, "utf-8")) == true }
        // The kind value 277 as the TV recorded it, then the MIME type and byte count the TV
        // fetched.
        assertEquals(Triple(277, "audio/mpeg", yesterday.length()), Triple(tv.lastKind, tv.fetchedType, tv.fetchedBytes))
        // row.tag holds the tapped song's Mp3Info; its albumArtUri is turned into a /music_album
        // URL on the local server.
        val albumUrl = LocalHttpServer.instance.getMusicAlbumUrl(page, (row.tag as Mp3Info).albumArtUri)
        val art = OkHttpClient().newCall(Request.Builder().url(albumUrl).build()).execute().body()!!.bytes()
        // Album 1's art file, written by song(), must come back byte for byte over HTTP.
        assertArrayEquals(File(store.albumArt, "1").readBytes(), art)
    }
}
