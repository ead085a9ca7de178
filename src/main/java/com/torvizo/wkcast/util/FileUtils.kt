/*
 * Builds cache-folder file paths and checks whether a folder accepts writes by opening a scratch
 * file in it. The two functions share no state.
 */
package com.torvizo.wkcast.util

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {
    /** A file in the folder dir of the app's cache (external when there is one); the folder is made. */
    @JvmStatic
    fun createCacheFile(dir: String, fileName: String, context: Context): File {
        val folder = File(context.externalCacheDir ?: context.cacheDir, dir)
        folder.mkdirs()
        // Only the File object is returned. No file is created, and a failed mkdirs is not
        // reported.
        return File(folder, fileName)
    }

    /**
     * Returns false only when journal.tmp cannot be opened for writing. Opening it creates or
     * empties that file and leaves it on disk.
     */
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
