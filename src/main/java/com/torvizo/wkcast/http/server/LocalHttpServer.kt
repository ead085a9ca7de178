/*
 * Runs an embedded NanoHTTPD server that exposes local media files, a temporary m3u8 playlist, a
 * redirect and a proxied remote stream over HTTP on the device's LAN address. Callers use the
 * get*Url and register methods, which each start the server if needed and record what may be
 * served: local file paths go into sharedPaths, proxy targets into ProxyRegistry and the playlist
 * into tempM3u8File. serve then matches each request's exact URI against PATH and reads that
 * shared state; anything unmatched, unshared or failing falls through to the base server's
 * response. File routes go through serveFile, which handles byte ranges and ETags.
 */
package com.torvizo.wkcast.http.server

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.Window
import android.view.WindowManager
import com.torvizo.wkcast.config.HttpClient
import com.torvizo.wkcast.pushlocalresource.MusicLibrary
import com.torvizo.wkcast.util.AppInfo
import com.torvizo.wkcast.util.Logger
import okhttp3.Request
import okio.Okio
import org.json.JSONException
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Collections

class LocalHttpServer(port: Int): NanoHTTPD(port){
    /**
     * Query parameter name that carries the ProxyRegistry id on the proxy route, used both when
     * building and when reading the URL.
     */
    private val localProxyId = "videoid"
    /**
     * Set true only after a start attempt succeeds; nothing in this class resets it.
     */
    var mServerRunning = false
    /**
     * Each value is compared for exact equality with the request URI, so query strings never
     * affect routing.
     */
    enum class PATH(val str: String) {
        TEMP_M3U8("/tmp.m3u8"),
        REDIRECT("/redirect"),
        LOCAL_VIDEO("/localvideo"),
        LOCAL_MUSIC("/localmusic"),
        LOCAL_IMAGE("/localimage"),
        MUSIC_ALBUM("/music_album"),
        LOCAL_PROXY("/localproxy")
    }

    init {
        // Request handling is delegated to this runner rather than NanoHTTPD's default one.
        setAsyncRunner(CastThreadPoolExecutor())
    }

    companion object {
        /**
         * Process-wide single server bound to DEFAULT_PORT, created on first access.
         */
        val instance: LocalHttpServer by lazy { Holder.instance }
    }

    private object Holder {
        val instance = LocalHttpServer(DEFAULT_PORT)
    }

    private var contextRef: WeakReference<Context>? = null
    /**
     * Only one playlist is held at a time; it stays null until registerTempM3u8File is called.
     */
    private var tempM3u8File: File? = null
    /** The paths handed out by the get*Url methods below: the only ones the path routes serve. */
    private val sharedPaths: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    private val baseUrl: String
        get() = "http://${AppInfo.getLocalIpAddress(true)}:$listeningPort"


    override fun serve(session: IHTTPSession?): Response {
        val uri = session!!.uri
        if (uri == PATH.LOCAL_PROXY.str) {//百度云之类的由代理了
            if ((session.parameters[localProxyId] != null) ) {
                try {
                    val videoId = session.parameters[localProxyId]!!.first()
                    Logger.log("接收都一个 百度云 的播放请求，VideoID 为：$videoId")
                    // A missing or unknown id leaves videoEntry null, which falls through to the
                    // 404 below.
                    val videoEntry = ProxyRegistry.videoMap[videoId]
                    if (videoEntry != null) {
                        val builder = Request.Builder().url(videoEntry.url)
                        val range = session.headers["range"]
                        if (!TextUtils.isEmpty(range)) {
                            // Forwards the client's Range so seeking works against the upstream
                            // server.
                            builder.addHeader("Range", range!!)
                        }
                        videoEntry.headers.forEach {
                            // Removing first lets each registered header replace any same-named
                            // one, including the forwarded Range.
                            builder.removeHeader(it.name)
                            builder.addHeader(it.name, it.value)
                        }
                        // Runs synchronously on the request thread; the upstream body is streamed
                        // to the client without buffering.
                        val response = HttpClient.client.newCall(builder.build()).execute()
                        var mimeType = response.header("Content-Type")
                        // Any upstream type not containing "video", or no type at all, is reported
                        // as video/mp4.
                        if (TextUtils.isEmpty(mimeType) || (mimeType?.contains("video") != true)) {
                            mimeType = "video/mp4"
                        }
                        Log.i("jdoe", "ProxyVide . StatusCode : ${response.code()} ,mimeType : $mimeType")
                        Logger.log("这个请求的状态码，StatusCode ：${response.code()}")

                        val httpCode = Status.lookup(response.code())
                        val stream = response.body()!!.byteStream()
                        val resp = newChunkedResponse(httpCode, mimeType, stream)

                        val allEntries = response.headers()
                        // Copies every upstream header, such as Content-Range and Content-Length,
                        // onto the chunked response.
                        allEntries.names().forEach {
                            resp.addHeader(it, response.header(it))
                        }
                        Thread.sleep(1000)
                        return resp
                    }
                } catch (e: Exception) {
                    Logger.log("代理百度云视频的时候失败了，消息是：${e.message}.")
                }
            }

            Logger.log("获取百度云地址失败了，别问为什么！")
            return newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found")

        } else if (uri == PATH.TEMP_M3U8.str) {
            // When no playlist has been registered this branch does nothing and the request falls
            // through to super.serve.
            tempM3u8File?.let { file ->
                val source = Okio.buffer(Okio.source(file))
                // Reads the whole file on each request, so edits to the file are visible on the
                // next fetch.
                val content = source.readUtf8()
                source.close()
                return newFixedLengthResponse(Status.OK, "application/x-mpegURL", content)
            }
        } else if ((uri == PATH.REDIRECT.str)) {//302跳转
            // Answers 302 with the first "to" value as Location; a missing parameter falls
            // through.
            session.parameters["to"]?.let {
                return newFixedLengthResponse(Status.FOUND, "", "").apply {
                    addHeader("Location", it[0])
                }
            }
        } else if (uri == PATH.MUSIC_ALBUM.str) {
            val pathList: ArrayList<String> = session.parameters["path"] as ArrayList<String>
            if (pathList.size > 0) {
                val localPath = pathList[0]
                // Only paths previously handed out by a get*Url method are served; the decoded
                // query value must equal the stored raw path exactly.
                if (!TextUtils.isEmpty(localPath) && localPath in sharedPaths) {
                    //Encode 呢
                    contextRef?.get()?.let { ctx ->
                        val inputStream = MusicLibrary.openInputStream(ctx, localPath)
                        // The declared length comes from available() on the opened stream.
                        return newFixedLengthResponse(Status.OK, "image/png", inputStream, inputStream.available().toLong())
                    }
                }
            }
        } else if (uri == PATH.LOCAL_VIDEO.str) {
            val pathList: ArrayList<String> = session.parameters["path"] as ArrayList<String>
            if (pathList.size > 0) {
                val localPath = pathList[0]
                if (!TextUtils.isEmpty(localPath) && localPath in sharedPaths) {
                    try {
                        //Encode 呢
                        val file = File(localPath)
                        // The MIME type is taken from the request's own Content-Type header,
                        // defaulting to video/mp4.
                        var mimeType = session.headers["content-type"]
                        if (TextUtils.isEmpty(mimeType)) {
                            mimeType = "video/mp4"
                        }
                        return serveFile(session.uri, session.headers, file, mimeType!!)
                    } catch (e: Exception) { }
                }
            }
        } else if (uri == PATH.LOCAL_IMAGE.str) {
            val pathList: ArrayList<String> = session.parameters["path"] as ArrayList<String>
            // Unlike the other file routes, the image MIME type comes from the mimetype query
            // parameter set by getLocalImageUrl, defaulting to image/png.
            val mimeTypeList: List<String>? = session.parameters["mimetype"]
            var mimeTypeS = ""
            if (mimeTypeList?.isNotEmpty() == true) {
                mimeTypeS = mimeTypeList[0]
            }
            if (pathList.size > 0) {
                val localPath = pathList[0]
                if (!TextUtils.isEmpty(localPath) && localPath in sharedPaths) {
                    try {
                        //Encode 呢
                        val file = File(localPath)
                        return serveFile(session.uri, session.headers, file, if (TextUtils.isEmpty(mimeTypeS)) "image/png" else mimeTypeS)
                    } catch (e: Exception) { }
                }
            }
        } else if (uri == PATH.LOCAL_MUSIC.str) {
            val pathList: ArrayList<String> = session.parameters["path"] as ArrayList<String>
            if (pathList.size > 0) {
                val localPath = pathList[0]
                if (!TextUtils.isEmpty(localPath) && localPath in sharedPaths) {
                    try {
                        //Encode 呢
                        val file = File(localPath)
                        // Same as the video route but defaulting to audio/mpeg.
                        var mimeType = session.headers["content-type"]
                        if (TextUtils.isEmpty(mimeType)) {
                            mimeType = "audio/mpeg"
                        }
                        return serveFile(session.uri, session.headers, file, mimeType!!)
                    } catch (e: Exception) { }
                }
            }
        }
        return super.serve(session)
    }

    /**
     * Returns 206 for any request with a Range header, 304 when If-None-Match equals the ETag,
     * otherwise a full 200; an IOException yields 403.
     */
    private fun serveFile(uri: String, headers: Map<String, String>, file: File, mime: String): Response {
        var res: Response
        try {
            // Calculate etag
            val etag = Integer.toHexString((file.absolutePath + file.lastModified() + file.length()).hashCode())

            // Support (simple) skipping:
            var startFrom: Long = 0
            var endAt: Long = -1
            var range: String? = headers["range"]
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length)
                    val minus = range.indexOf('-')
                    try {
                        // Only "bytes=a-b" with a non-empty start is parsed; "bytes=-500" leaves
                        // the range as 0 to end.
                        if (minus > 0) {
                            startFrom = java.lang.Long.parseLong(range.substring(0, minus))
                            // For "bytes=100-" startFrom is already 100 when parsing the empty end
                            // throws, so endAt stays -1 and the response covers 100 to the end.
                            endAt = java.lang.Long.parseLong(range.substring(minus + 1))
                        }
                    } catch (ignored: NumberFormatException) { }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            val fileLen = file.length()
            // startFrom cannot go negative here, so any Range header, even an unparsable one,
            // yields a partial or 416 response.
            if (range != null && startFrom >= 0L) {
                if (startFrom >= fileLen) {
                    res = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "")
                    res.addHeader("Content-Range", "bytes 0-0/$fileLen")
                    res.addHeader("ETag", etag)
                } else {
                    if (endAt < 0 || endAt >= fileLen) {
                        // Clamps open or oversized ends; for a 1000-byte file and
                        // "bytes=200-5000", endAt becomes 999, newLen 800 and Content-Range "bytes
                        // 200-999/1000".
                        endAt = fileLen - 1
                    }
                    var newLen = endAt - startFrom + 1
                    if (newLen < 0) {
                        newLen = 0
                    }

                    val dataLen = newLen
                    val fis = object : FileInputStream(file) {
                        // Reports the remaining range length so NanoHTTPD sizes the response to
                        // the slice rather than the whole file.
                        override fun available(): Int {
                            return dataLen.toInt()
                        }
                    }
                    // Positions the stream at the range start before the response is handed out.
                    fis.skip(startFrom)

                    res = newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, dataLen)
                    res.addHeader("Content-Length", "" + dataLen)
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen)
                    res.addHeader("ETag", etag)
                }
            } else {
                // A matching ETag returns 304 with no body.
                if (etag == headers["if-none-match"]) {
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "")
                } else {
                    res = newChunkedResponse(Status.OK, mime, FileInputStream(file))
                    res.addHeader("Content-Length", "" + fileLen)
                    res.addHeader("ETag", etag)
                }
            }
        } catch (ioe: IOException) {
            res = newFixedLengthResponse(Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.")
        }

        return res
    }

    fun start(context: Context) {
        contextRef = WeakReference<Context>(context)
        // Calls the override below, so the start and retry logic is shared.
        start()
    }

    override fun start() {
        // Repeated calls are harmless while the server is alive, which is why every getter calls
        // start.
        if (!isAlive) {
            try {
                super.start()
                mServerRunning = true
            } catch (e: IOException) {
                //try again
                try {
                    // Retries once; a second failure is swallowed and mServerRunning stays false.
                    super.start()
                    mServerRunning = true
                } catch (e: IOException) { }
            }
        }
    }

    fun screenBright(window: Window) {
        // The keep-screen-on flag is added only after the server has started successfully.
        if (mServerRunning) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    @Throws(JSONException::class)
    fun getLocalProxyVideo(url: String, header: String?): String {
        start()
        // The returned id is what serve later looks up in ProxyRegistry.videoMap.
        val videoId = ProxyRegistry.register(url, header)
        return getAbsoluteUrl(PATH.LOCAL_PROXY) + "?${localProxyId}=$videoId"
    }

    fun registerTempM3u8File(m3u8: File): String {
        start()
        // Replaces any earlier playlist; the returned URL is the same for every registration.
        tempM3u8File = m3u8
        return getAbsoluteUrl(PATH.TEMP_M3U8)
    }

    fun getLocalVideoUrl(originalUrl: String): String {
        start()
        // The raw path is stored before encoding, because serve compares against the decoded
        // parameter.
        sharedPaths.add(originalUrl)
        var result = try {
            URLEncoder.encode(originalUrl, "utf-8")
        } catch (e: Exception) {
            ""
        }
        return getAbsoluteUrl(PATH.LOCAL_VIDEO) + "?path=$result"
    }

    fun getLocalImageUrl(originalUrl: String, mimetype: String): String {
        start()
        sharedPaths.add(originalUrl)
        var result = try {
            URLEncoder.encode(originalUrl, "utf-8")
        } catch (e: Exception) {
            ""
        }
        return getAbsoluteUrl(PATH.LOCAL_IMAGE) + "?path=$result&mimetype=" + URLEncoder.encode(mimetype, "utf-8")
    }

    fun getLocalMusicUrl(originalUrl: String): String {
        start()
        sharedPaths.add(originalUrl)
        var result = try {
            URLEncoder.encode(originalUrl, "utf-8")
        } catch (e: Exception) {
            ""
        }
        return getAbsoluteUrl(PATH.LOCAL_MUSIC) + "?path=$result"
    }

    fun getMusicAlbumUrl(context: Context, originalUrl: String): String {
        // The only getter that sets the Context, which the album route needs to open the stream;
        // it overwrites any earlier reference.
        start(context)
        sharedPaths.add(originalUrl)

        var result = try {
            URLEncoder.encode(originalUrl, "utf-8")
        } catch (e: Exception) {
            ""
        }
        return getAbsoluteUrl(PATH.MUSIC_ALBUM) + "?path=$result"
    }

    fun getRedirectUrl(originalUrl: String): String {
        // Redirect targets are not added to sharedPaths, because the redirect route does not check
        // them.
        start()

        var result = try {
            URLEncoder.encode(originalUrl, "utf-8")
        } catch (e: Exception) {
            ""
        }
        return getAbsoluteUrl(PATH.REDIRECT) + "?to=$result"
    }

    /**
     * Joins the current base URL with the route path, leaving the caller to append the query
     * string.
     */
    private fun getAbsoluteUrl(path: PATH) = baseUrl + path.str
}
