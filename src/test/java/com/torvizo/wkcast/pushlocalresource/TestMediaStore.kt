package com.torvizo.wkcast.pushlocalresource

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * The phone's media store ("media") for the tests: rows of the external volume by kind (images, audio) and album
 * art files named by album id. The internal volume answers no cursor, as on phones where it can't be read.
 */
class TestMediaStore : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _data TEXT, _display_name TEXT, " +
            "title TEXT, title_key TEXT, artist TEXT, album TEXT, album_id INTEGER, duration INTEGER, _size INTEGER, " +
            "mime_type TEXT, date_added INTEGER, bucket_display_name TEXT, is_music INTEGER)")
    }

    val albumArt get() = File(context!!.cacheDir, "albumart").apply { mkdirs() }

    /** The cursors it gave, to see that each was closed. */
    val cursors = ArrayList<Cursor>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        if (uri.pathSegments[0] != "external") return null
        val kind = uri.pathSegments[1]
        val where = "kind = ?" + (selection?.let { " AND ($it)" } ?: "")
        val values = arrayOf(kind) + (args ?: emptyArray())
        return db.query("files", projection, where, values, null, null, sort).also { cursors.add(it) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        values!!.put("kind", uri.pathSegments[1])
        return ContentUris.withAppendedId(uri, db.insert("files", null, values))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(albumArt, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
