package com.torvizo.wkcast.util

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {
    fun checkFileDirAvailable(fileDir: File): Boolean {
        val journal = File(fileDir, "journal.tmp")
        var out: FileOutputStream? = null
        var flag = true
        try {
            out = FileOutputStream(journal)
        } catch (e: FileNotFoundException) {
            flag = false
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (e: IOException) {
                }
            }
        }
        return flag
    }
}
