/*
 * Maps FileEntity rows to and from the files table. Batched inserts and deletes each run inside
 * one transaction. Reads go through a shared query helper that turns each cursor row into a
 * FileEntity and closes the cursor. Paths, categories, page bounds and GLOB patterns are all bound
 * as arguments.
 */
package com.pelnemex.modules

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Reads and writes the files table. Every value is bound as a parameter.
 */
class FileDao(private val db: AppDatabase) {

    /**
     * All rows commit together. If any insert throws, endTransaction runs without the success mark
     * and the whole batch rolls back. An empty list commits nothing.
     */
    fun insertFiles(files: List<FileEntity>) {
        val w = db.writableDatabase
        w.beginTransaction()
        try {
            for (f in files) {
                val values = ContentValues().apply {
                    put("path", f.path)
                    put("name", f.name)
                    put("size", f.size)
                    put("lastModified", f.lastModified)
                    put("category", f.category)
                    put("extension", f.extension)
                    put("parentPath", f.parentPath)
                    put("thumbPath", f.thumbPath)
                }
                // A row for the same path is replaced.
                w.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            w.setTransactionSuccessful()
        } finally {
            w.endTransaction()
        }
    }

    fun deleteByPath(path: String) {
        db.writableDatabase.delete("files", "path = ?", arrayOf(path))
    }

    fun deleteFiles(paths: List<String>) {
        val w = db.writableDatabase
        w.beginTransaction()
        try {
            // deleteByPath asks the helper for its writable database again and gets the same open
            // connection, so each delete joins this transaction.
            paths.forEach(::deleteByPath)
            w.setTransactionSuccessful()
        } finally {
            w.endTransaction()
        }
    }

    fun clearCategory(category: String) {
        db.writableDatabase.delete("files", "category = ?", arrayOf(category))
    }

    /** A page of the category, newest first. */
    fun getFilesByCategory(category: String, limit: Int, offset: Int): List<FileEntity> =
        query(
            "SELECT * FROM files WHERE category = ? ORDER BY lastModified DESC LIMIT ? OFFSET ?",
            category, limit.toString(), offset.toString()
        )

    /**
     * COUNT(*) always yields one row, so the 0 fallback only guards an empty cursor; an unknown
     * category counts 0.
     */
    fun getFileCountByCategory(category: String): Int =
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM files WHERE category = ?", arrayOf(category)).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    /** Files whose name matches the GLOB pattern as given, such as "*report*". */
    fun searchFiles(pattern: String): List<FileEntity> =
        query("SELECT * FROM files WHERE name GLOB ? ORDER BY lastModified DESC", pattern)

    /**
     * path is the primary key, so at most one row matches; the result is null when none does.
     */
    fun getFileByPath(path: String): FileEntity? =
        query("SELECT * FROM files WHERE path = ?", path).firstOrNull()

    /** The newest modification time stored for the category, or null when it has no rows. */
    fun getLastScanTime(category: String): Long? =
        db.readableDatabase.rawQuery("SELECT MAX(lastModified) FROM files WHERE category = ?", arrayOf(category)).use {
            // MAX over no rows still returns one row holding NULL, so the null check, not
            // moveToFirst, is what gives null for an empty category.
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }

    /**
     * rawQuery takes every argument as a string, so numbers such as the page limit and offset
     * arrive as text. use closes the cursor even if mapping throws.
     */
    private fun query(sql: String, vararg args: String): List<FileEntity> =
        db.readableDatabase.rawQuery(sql, args).use { c ->
            val files = mutableListOf<FileEntity>()
            while (c.moveToNext()) files.add(c.toFileEntity())
            files
        }

    /**
     * getColumnIndexOrThrow fails on a missing column; the SELECT * queries return every table
     * column, so all eight are found.
     */
    private fun Cursor.toFileEntity() = FileEntity(
        path = getString(getColumnIndexOrThrow("path")),
        name = getString(getColumnIndexOrThrow("name")),
        size = getLong(getColumnIndexOrThrow("size")),
        lastModified = getLong(getColumnIndexOrThrow("lastModified")),
        category = getString(getColumnIndexOrThrow("category")),
        extension = getString(getColumnIndexOrThrow("extension")),
        parentPath = getString(getColumnIndexOrThrow("parentPath")),
        thumbPath = getString(getColumnIndexOrThrow("thumbPath"))
    )
}
