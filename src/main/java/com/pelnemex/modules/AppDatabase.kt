/*
 * Opens one app-wide SQLite index of files through a double-checked singleton. It creates the
 * single files table, keyed by path, when the database file is first made, and the one FileDao it
 * builds shares this helper's connection.
 */
package com.pelnemex.modules

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The file index: one shared SQLite database for the whole app.
 */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "file_index.db", null, 1) {

    private val fileDao = FileDao(this)

    fun fileDao(): FileDao = fileDao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE files (path TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, size INTEGER NOT NULL, " +
                "lastModified INTEGER NOT NULL, category TEXT NOT NULL, extension TEXT NOT NULL, " +
                "parentPath TEXT NOT NULL, thumbPath TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The volatile read skips locking once the instance is set. The second null check inside
         * the lock stops two threads from each building a helper.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: AppDatabase(context).also { instance = it }
            }
    }
}
