/*
 * Deletes each path on disk, removes database metadata only for paths whose deletion succeeded,
 * and resolves the promise on the main dispatcher with a success count and the failed paths. Any
 * exception, including one from the DAO, rejects the promise instead.
 */
package com.pelnemex.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun FileManagerModule.batchDeleteTask(pathArr: ReadableArray, promise: Promise) {
    try {
        val paths = (0 until pathArr.size()).map { pathArr.getString(it) }
        var successCount = 0
        val failedPaths = mutableListOf<String>()
        val deletedPaths = mutableListOf<String>() // 收集成功删除的路径

        paths.forEach { path ->
            val file = File(path)
            // delete returns false rather than throwing for a missing file or a non-empty
            // directory, so such paths are collected and the loop continues.
            if (file.delete()) {
                successCount++
                deletedPaths.add(path) // 加入删除列表
            } else {
                failedPaths.add(path)
            }
        }

        // ========== 批量删除文件元数据 ==========
        if (deletedPaths.isNotEmpty()) {
            fileDao.deleteFiles(deletedPaths)
        }

        val result = Arguments.createMap().apply {
            putInt("success", successCount)
            putArray("fail", Arguments.makeNativeArray(failedPaths))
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
