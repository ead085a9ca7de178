/*
 * Checks raw bytes for video container signatures and text for HTML markers. The AVI and MKV
 * checks go through headerMatch, and isOtherVideoHeader accepts either of them.
 */
package com.torvizo.wkcast.util

object MediaFileUtil {
    fun isMp4Header(bytes: ByteArray): Boolean {
        // At least 13 bytes are needed, although only the first 12 are read.
        if (bytes.size > 12) {
            // In an ISO base media file, bytes 4 to 7 hold the box type and bytes 8 to 11 the
            // brand. The brand must then appear in MP4_SUBTYPES.
            val ftyp = bytes.copyOfRange(4, 8).toString(charset("utf-8"))
            val type = bytes.copyOfRange(8, 12).toString(charset("utf-8"))
            if (ftyp == "ftyp") {
                if (MP4_SUBTYPES.contains(type)) {
                    return true
                }
            }
        }
        return false
    }

    fun isFLVHeader(bytes: ByteArray): Boolean {
        // Any exception raised while comparing is turned into false.
        try {
            return bytes.size > 12 && bytes[0] == 70.toByte() && bytes[1] == "".toByte() && bytes[2] == "".toByte() && bytes[4] == 5.toByte()
        } catch (e: Exception) {
            return false
        }
    }

    fun isAVIHeader(bytes: ByteArray): Boolean {
        if (!headerMatch(bytes, byteArrayOf())) return false
        return true
    }

    fun isMKVHeader(bytes: ByteArray): Boolean {
        if (!headerMatch(bytes, byteArrayOf())) return false
        if (!headerMatch(bytes, byteArrayOf())) return false
        return true
    }

    // Checks whether the bytes starting at offset begin with the given signature
    private fun headerMatch(bytes: ByteArray, sig: ByteArray, offset: Int = 0): Boolean {
        // For example, a 4-byte sig at offset 4 needs at least 8 bytes, otherwise the result is
        // false.
        if(bytes.size < sig.size+offset)return false
        // With offset 0 the array is used as is. Otherwise the tail from offset is copied, so
        // head[i] is bytes[offset + i].
        val head = if (offset>0) bytes.copyOfRange(offset,bytes.size) else bytes

        for (i in sig.indices) {
            if (head[i] != sig[i]) return false
        }
        return true
    }

    fun isOtherVideoHeader(partResponse: ByteArray): Boolean {
          return isAVIHeader(partResponse) || isMKVHeader(partResponse)
    }

    fun isHtml(strResponse: String): Boolean {
        return if (strResponse.startsWith("/*") || strResponse.startsWith("var")) {
            false
        } else strResponse.indexOfAny(htmlScript, 0) > -1
    }

    //大小写敏感
    private val htmlScript = listOf("<!doctype", "<head", "<body", "<script")

    val MP4_SUBTYPES = arrayOf(
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        ""
    )
}
