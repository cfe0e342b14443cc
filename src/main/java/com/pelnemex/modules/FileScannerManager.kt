/*
 * Walks shared external storage to a fixed depth, collecting files of one category whose
 * modification time is later than that category's stored last scan time, and writes them to the
 * database in one batch. performIncrementalScan reads the category's extension set and timestamp,
 * then runs scanRecursive over three roots, all appending into one shared list. Files with some
 * image, video, PDF or Office extensions also get a thumbnail path. performFullScan clears the
 * category's stored rows before running the same scan.
 */
package com.pelnemex.modules

import android.content.Context
import android.os.Environment

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileScannerManager(private val context: Context) {
    private val fileDao = AppDatabase.getInstance(context).fileDao()
    
    // 垃圾文件夹排除黑名单
    private val blacklistDirs = setOf("/Android/obb", "/Android/data", "/proc", "/sys", "/dev", "/cache", "/lost+found")

    // 各个分类对应的后缀名 ，用于高效过滤
    val categoryExtensions = mapOf(
        "images" to setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "svg", "ico"),
        "audio" to setOf("mp3", "wav", "ogg", "aac", "flac", "m4a", "wma", "amr", "opus"),
        "video" to setOf("mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "3gp", "ts", "m4v"),
        "apk" to setOf("apk", "xapk", "apkm"),
        "documents" to setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "md", "csv", "rtf", "htm", "html", "odt", "ods"),
        "archives" to setOf("zip", "rar", "7z", "tar", "gz", "bz2", "xz")
    )

    // 执行支持增量更新的扫描
    suspend fun performIncrementalScan(category: String): Unit = withContext(Dispatchers.IO) {
        // 拿到上次扫描的时间戳
        val lastScanTime = fileDao.getLastScanTime(category) ?: 0L
        
        // An unknown category returns here, before any directory is read or anything is written.
        val validExts = categoryExtensions[category] ?: return@withContext
        val scanPaths = listOf(
            Environment.getExternalStorageDirectory(),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        )

        // Filled by every scanRecursive call across all roots and written once at the end.
        val newFiles = mutableListOf<FileEntity>()
        // With 3, files in the root, its children and its grandchildren are listed; folders three
        // levels down are never entered.
        val maxDepth = 3

        for (rootDir in scanPaths) {
            // Missing roots are skipped instead of stopping the scan.
            if (rootDir != null && rootDir.exists()) {
                scanRecursive(rootDir, category, validExts, lastScanTime, newFiles, maxDepth)
            }
        }

        // 高效批量插入数据库
        if (newFiles.isNotEmpty()) {
            fileDao.insertFiles(newFiles)
        }
    }

    /**
     * Each call lists one directory and appends matching files to newFiles, descending with one
     * less depth.
     */
    private fun scanRecursive(
        dir: File,
        category: String,
        validExts: Set<String>,
        lastScanTime: Long,
        newFiles: MutableList<FileEntity>,
        currentDepth: Int
    ) {
        // A call made with depth 0 lists nothing, which is where descent stops.
        if (currentDepth <= 0) return
        if (!dir.exists() || !dir.isDirectory) return

        // 黑名单过滤
        for (black in blacklistDirs) {
            // An entry matches only as whole path segments, so ".../cachefiles" is still scanned.
            if (dir.absolutePath.endsWith(black) || dir.absolutePath.contains("$black/")) return
        }

        // listFiles gives null for an unreadable directory, and that branch is then dropped
        // quietly.
        val filesList = dir.listFiles() ?: return
        for (file in filesList) {
            if (file.isDirectory) {
                scanRecursive(file, category, validExts, lastScanTime, newFiles, currentDepth - 1)
            } else {
                // "archive.tar.gz" gives "gz"; a name with no dot gives "", which is in no
                // category's set.
                val ext = file.name.substringAfterLast(".", "").lowercase()
                // A file whose extension is outside the category is skipped before its timestamp
                // is read.
                if (ext !in validExts) continue

                // 在增量更新中，如果文件修改时间比上一次扫描时间还要新，则认为是新增文件
                if (file.lastModified() > lastScanTime) {
                    // A thrown exception or a null result both become "", so an extension without
                    // a thumbnail case, such as "svg", is stored with an empty path.
                    val thumbPath = try {
                        when (ext) {
                            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic" -> ThumbnailUtil.createImageThumb(context, file.absolutePath)
                            "mp4", "mkv", "mov", "avi", "flv", "3gp" -> ThumbnailUtil.createVideoThumb(context, file.absolutePath)
                            "pdf" -> ThumbnailUtil.createPdfThumb(context, file.absolutePath)
                            "docx", "doc", "pptx", "ppt", "xlsx", "xls" -> ThumbnailUtil.createOfficeThumb(context, file.absolutePath, ext)
                            else -> ""
                        }
                    } catch (e: Exception) {
                        ""
                    } ?: ""

                    newFiles.add(
                        FileEntity(
                            path = file.absolutePath,
                            name = file.name,
                            size = file.length(),
                            lastModified = file.lastModified(),
                            category = category,
                            extension = ext,
                            parentPath = file.parent ?: "",
                            thumbPath = thumbPath
                        )
                    )
                }
            }
        }
    }

    // 全量重建扫描
    suspend fun performFullScan(category: String): Unit = withContext(Dispatchers.IO) {
        // Clearing runs first so the scan that follows refills the category from disk.
        fileDao.clearCategory(category)
        performIncrementalScan(category)
    }
}
