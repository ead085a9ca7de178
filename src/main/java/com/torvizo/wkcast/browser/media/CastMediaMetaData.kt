/*
 * Works out whether a URL serves video and builds casting metadata for it. fromUrl makes one
 * request through the HttpClient dispatcher and classifies the reply from its leading bytes, then
 * from its Content-Type. Only the uncertain POSSIBlE_VIDEO result opens the URL with the shared
 * MediaMetadataRetriever to read duration and MIME type. Recognised formats skip the retriever and
 * get fixed values.
 */
package com.torvizo.wkcast.browser.media

import android.media.MediaMetadataRetriever
import android.text.TextUtils
import android.util.Log
import com.torvizo.wkcast.config.HttpClient
import com.torvizo.wkcast.util.MediaFileUtil

class CastMediaMetaData(val url: String, val duration: Long, val mimeType: String, val type: VideoTypeResult) {

    companion object {
        /**
         * One retriever is held by the companion and used by every call, so each setDataSource
         * replaces whatever source the previous call loaded.
         */
        private val retriever: MediaMetadataRetriever = MediaMetadataRetriever()

        fun getRetriever(): MediaMetadataRetriever = retriever

        /**
         * Returns null when the reply is classified NOT_VIDEO, or when the retriever step throws
         * for a POSSIBlE_VIDEO reply.
         */
        fun fromUrl(url: String, referer: String?): CastMediaMetaData? {
            val time = System.currentTimeMillis()
            var ret: CastMediaMetaData? = null
            val response = HttpClient.RequestDispatcher.getInstance().request(url, referer)
            val contentType = response.contentType()
            val partResponse = response.partResponse()
            val type = this.detectContentType(contentType, partResponse)
            when (type) {
                VideoTypeResult.POSSIBlE_VIDEO -> {
                    try {
                        // The retriever fetches the media itself with an empty header map,
                        // separately from the request made above.
                        getRetriever().setDataSource(url, hashMapOf())
                        val duration = getRetriever().extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        val mimeType = getRetriever().extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)

                        Log.v("jdoe", " is mp4: $url")
                        // A null or non-numeric duration string makes toLong throw, and the catch
                        // below then leaves ret null.
                        ret = CastMediaMetaData(url, duration.toLong(), mimeType, type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {

                    }
                }
                // All four recognised types share the same MIME string and duration.
                VideoTypeResult.IS_VIDEO_MP4,
                VideoTypeResult.IS_VIDEO_FLV,
                VideoTypeResult.IS_VIDEO_OTHER,
                VideoTypeResult.IS_VIDEO_M3U8 -> {
                    Log.v("jdoe", " is m3u8: $url")
                    // Known video formats get a fixed placeholder duration
                    ret = CastMediaMetaData(url, 65535, "video/mp4", type)
                }
                else -> {

                }
            }
            Log.v("jdoe", "media retriever use time " + (System.currentTimeMillis() - time) + " for " + url)
            return ret
        }

        /**
         * Classifies the URL without the retriever and without passing a referer.
         */
        fun getContentTypeFromUrl(url: String): VideoTypeResult {
            val response = HttpClient.RequestDispatcher.getInstance().request(url, null)
            return detectContentType(response.contentType(), response.partResponse())
        }

        // Sniffs the leading bytes first, then falls back to the Content-Type header
        private fun detectContentType(contentType: String?, partResponse: ByteArray): VideoTypeResult {
            val isMp4 = MediaFileUtil.isMp4Header(partResponse)
            if (isMp4) return VideoTypeResult.IS_VIDEO_MP4
            val isFlv = MediaFileUtil.isFLVHeader(partResponse)
            if (isFlv) return VideoTypeResult.IS_VIDEO_FLV
            val isOther = MediaFileUtil.isOtherVideoHeader(partResponse)
            if (isOther) return VideoTypeResult.IS_VIDEO_OTHER
            // Decodes the sniffed bytes as text, so a playlist beginning "#EXTM3U\n..." is classed
            // as M3U8.
            val text = String(partResponse)
            if (!TextUtils.isEmpty(text) && text.startsWith("#EXTM3U")) {
                return VideoTypeResult.IS_VIDEO_M3U8
            }
            // This is a substring test, so "application/octet-stream" gives POSSIBlE_VIDEO and
            // "text/html" gives NOT_VIDEO.
            if (contentType != null) {
                if (contentType.lowercase().contains("video")
                        || contentType.lowercase().contains("mpeg")
                        || contentType.lowercase().contains("application")) {
                    return VideoTypeResult.POSSIBlE_VIDEO
                }
                return VideoTypeResult.NOT_VIDEO
            }
            // With no header there is nothing to rule video out, so the retriever makes the
            // decision.
            return VideoTypeResult.POSSIBlE_VIDEO
        }
    }
}
