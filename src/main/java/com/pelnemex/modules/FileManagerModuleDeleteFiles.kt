/*
 * Deletes a batch of paths from disk, drops only the deleted ones from the module's file DAO, and
 * resolves the promise on the main dispatcher with a success count and the failed paths.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runDeleteFiles(paths: ReadableArray, module: FileManagerModule, promise: Promise) {
    try {
        val pathList =
            (0 until paths.size()).map { paths.getString(it) }

        val failedPaths = mutableListOf<String>()
        var successCount = 0

        val successfulPaths = mutableListOf<String>()
        pathList.forEach { path ->
            val file = File(path)
            // Missing files count as failed, because delete() runs only when exists() is true.
            if (file.exists() && file.delete()) {
                successCount++
                successfulPaths.add(path)
            } else {
                failedPaths.add(path)
            }
        }

        // Skipped when nothing was deleted.
        if (successfulPaths.isNotEmpty()) {
            module.fileDao.deleteFiles(successfulPaths)
        }

        val result = Arguments.createMap().apply {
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
