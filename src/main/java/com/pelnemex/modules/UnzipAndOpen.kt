package com.pelnemex.modules

import android.content.Intent
import android.net.Uri

import com.facebook.react.bridge.Promise

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun unzipAndOpen(zipPath: String, module: FileManagerModule, promise: Promise) {
    try {
        val zipFile = File(zipPath)
        // For example "/sdcard/a/b.zip" unpacks into "/sdcard/a/b"; with no parent the target
        // becomes "/b".
        val destDir = (zipFile.parentFile?.absolutePath ?: "") + "/" + zipFile.nameWithoutExtension
        val success = ZipUtil.unzip(zipPath, destDir)
        
        // Incremental scan affected areas (archives and documents)
        if (success) {
            module.fileScanner.performIncrementalScan("archives")
            module.fileScanner.performIncrementalScan("documents")
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                val folderUri = Uri.fromFile(File(destDir))
                setDataAndType(folderUri, "resource/folder")
                // Needed because the activity is started from the application context, not from an
                // activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            module.reactApplicationContext.startActivity(Intent.createChooser(intent, "打开文件夹"))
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
