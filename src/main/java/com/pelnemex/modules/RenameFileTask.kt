/*
 * Renames a file within its own folder, falling back to copy-then-delete when renameTo fails, then
 * moves its database row to the new path and rescans its category. The outcome reaches JavaScript
 * through promise.resolve on the main dispatcher, and errors resolve with success false instead of
 * rejecting.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FileManagerModule.renameFileTask(
    oldPath: String,
    newName: String,
    promise: Promise,
) {
    try {
        val source = File(oldPath)
        val parent = source.parent ?: ""
        // Slashes and backslashes become underscores, so " a/b.txt" stays in the same folder as
        // a_b.txt.
        val safeName = newName.trim().replace(Regex("[/\\\\]"), "_")
        val dest = File(parent, safeName)
        // renameTo would replace a file that already has the new name, so that case fails.
        var renamed = !dest.exists() && source.renameTo(dest)
        if (!renamed && source.exists()) {
            // A null result, from an exists check that throws, also skips the copy.
            val destExists = try { dest.exists() } catch (_: Exception) { null }
            if (destExists == false) {
                try {
                    source.copyTo(dest)
                    // The source is deleted only when the copy has its length.
                    if (dest.exists() && dest.length() == source.length()) {
                        source.delete()
                        renamed = dest.exists()
                    }
                } catch (_: Exception) {
                    // ignore copy failures
                }
            }
        }
        if (renamed && dest.exists()) {
            // A file with no database row is renamed but not reindexed.
            val entity = fileDao.getFileByPath(oldPath)
            if (entity != null) {
                val ext = dest.name.substringAfterLast('.', "").lowercase()
                fileDao.deleteFiles(listOf(oldPath))
                fileDao.insertFiles(listOf(entity.copy(path = dest.absolutePath, name = safeName, extension = ext, parentPath = dest.parent ?: "")))
                // Rescan the category of the renamed file.
                fileScanner.performIncrementalScan(entity.category)
            }
        }
        val result = Arguments.createMap().apply {
            putBoolean("success", renamed)
            // newPath is null whenever the rename did not succeed.
            putString("newPath", if (renamed) dest.absolutePath else null)
        }
        withContext(Dispatchers.Main) { promise.resolve(result) }
    } catch (e: Exception) {
        val result = Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message)
        }
        withContext(Dispatchers.Main) { promise.resolve(result) }
    }
}
