package com.torvizo.wkcast.browser.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

/** The browser's history database: table urls, with the two index words each url is found by. */
class DatabaseOpenHelper(context: Context) : SQLiteOpenHelper(context, "browser.db", null, 1) {

    /** False when the database cannot be opened. */
    val isAvailable: Boolean
        get() = try {
            writableDatabase != null
        } catch (e: SQLiteException) {
            false
        }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE urls (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT, " +
                "visit_count INTEGER DEFAULT 0, typed_count INTEGER DEFAULT 0, last_visit_time INTEGER DEFAULT 0, " +
                "word1 TEXT, word2 TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
