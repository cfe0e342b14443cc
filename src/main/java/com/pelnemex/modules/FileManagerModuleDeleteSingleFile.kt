/*
 * Deletes one file, removes its path from the file DAO only on success, and resolves the promise
 * on the main dispatcher with the outcome.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Promise
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runDeleteSingleFile(path: String, module: FileManagerModule, promise: Promise) {
    try {
        val success = File(path).delete()
        if (success) {
            module.fileDao.deleteFiles(listOf(path))
        }
        withContext(Dispatchers.Main) {
            promise.resolve(success)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            promise.resolve(false)
        }
    }
}
