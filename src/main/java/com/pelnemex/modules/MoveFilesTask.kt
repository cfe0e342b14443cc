package com.pelnemex.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves only regular files into targetDir under their own names. A missing path, a non-file, a
 * name already taken in targetDir or a false renameTo lands in failedPaths without stopping the batch.
 */
internal suspend fun FileManagerModule.moveFilesTask(
    paths: ReadableArray,
    targetDir: String,
    promise: Promise,
) {
    try {
        val filePaths = (0 until paths.size()).map { paths.getString(it) }
        val target = File(targetDir)
        if (!target.exists()) target.mkdirs()
        var successCount = 0
        val failedPaths = mutableListOf<String>()
        val movedOldPaths = mutableListOf<String>()
        val newEntities = mutableListOf<FileEntity>()
        filePaths.forEach { path ->
            val source = File(path!!)
            if (source.exists() && source.isFile) {
                val dest = File(target, source.name)
                // renameTo would replace another file of that name in the target, so that case fails.
                val ok = (!dest.exists() || dest.canonicalFile == source.canonicalFile) && source.renameTo(dest)
                if (ok) {
                    successCount++
                    movedOldPaths += path
                    val ext = dest.name.substringAfterLast('.', "").lowercase()
                    // Takes the first category whose extension set contains ext. If none matches,
                    // including a name with no dot, it falls back to "documents".
                    val category = fileScanner.categoryExtensions.entries
                        .firstOrNull { (_, exts) -> ext in exts }?.key ?: "documents"
                    newEntities += FileEntity(dest.absolutePath, dest.name, dest.length(), dest.lastModified(), category, ext, dest.parent ?: "")
                } else {
                    failedPaths += path
                }
            } else {
                failedPaths += path
            }
        }
        // Old-path rows are removed before new rows are inserted, and only for files that actually
        // moved.
        if (movedOldPaths.isNotEmpty()) fileDao.deleteFiles(movedOldPaths)
        if (newEntities.isNotEmpty()) fileDao.insertFiles(newEntities)
        val result = Arguments.createMap().apply {
            putInt("successCount", successCount)
            putArray("failedPaths", Arguments.makeNativeArray(failedPaths))
        }
        withContext(Dispatchers.Main) { resolveMoveFilesResult(promise, result) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { rejectMoveFiles(promise, e) }
    }
}
