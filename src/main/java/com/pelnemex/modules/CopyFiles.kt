/*
 * Copies each source file flat into targetDir under its own name, then records the copied files as
 * FileEntity rows in one batch insert and resolves with the count and the failed paths. Problems
 * with a single file are collected as failures so the rest of the batch continues. Errors outside
 * the loop, such as one from the insert, reject the promise.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use

internal suspend fun FileManagerModule.copyFilesTask(paths: ReadableArray, targetDir: String, promise: Promise) {
    try {
        val pathList = (0 until paths.size()).map { paths.getString(it) }

        val target = File(targetDir)
        if (!target.exists()) {
            // The mkdirs result is not checked; if the directory still does not exist, each
            // outputStream call throws and that source is recorded as failed.
            target.mkdirs()
        }

        var successCount = 0
        val failedPaths = mutableListOf<String>()
        val allFiles = mutableListOf<FileEntity>()

        pathList.forEach { sourcePath ->
            val sourceFile = File(sourcePath)
            // Missing paths and directories fail here, so only regular files are copied.
            if (!sourceFile.exists() || !sourceFile.isFile) {
                failedPaths.add(sourcePath)
                return@forEach
            }

            // An existing file with the same name in targetDir is overwritten by outputStream.
            val targetFile = File(target, sourceFile.name)
            // Copying a file onto itself would empty it before it is read, so that counts as failed.
            if (targetFile.canonicalFile == sourceFile.canonicalFile) {
                failedPaths.add(sourcePath)
                return@forEach
            }
            try {
                sourceFile.inputStream().use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                successCount++

                // ========== 复制成功，把新文件写入数据库 ==========
                val fileName = targetFile.name
                // Takes the lowercased text after the last dot: "Report.PDF" gives "pdf",
                // "a.tar.gz" gives "gz", and "README" gives "".
                val extension = fileName.substringAfterLast(".", "").lowercase()
                val categoryExts = fileScanner.categoryExtensions
                // The first category whose extensions contain it wins; no match, including an
                // empty extension, falls back to "documents".
                val category = categoryExts.entries.firstOrNull { extension in it.value }?.key ?: "documents"

                allFiles.add(
                    FileEntity(
                        path = targetFile.absolutePath,
                        name = fileName,
                        size = targetFile.length(),
                        lastModified = targetFile.lastModified(),
                        category = category,
                        extension = extension,
                        parentPath = targetFile.parent ?: ""
                    )
                )

            } catch (e: Exception) {
                failedPaths.add(sourcePath)
            }
        }

        // ============ 批量插入数据库 ============
        if (allFiles.isNotEmpty()) {
            fileDao.insertFiles(allFiles)
        }

        val result = Arguments.createMap().apply {
            // These keys differ from batchDeleteTask's "success" and "fail".
            putInt("successCount", successCount)
            putArray("failedPaths", Arguments.makeNativeArray(failedPaths))
        }
        withContext(Dispatchers.Main) {
            promise.resolve(result)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            promise.reject("ERROR", e.message)
        }
    }
}
