package com.pelnemex.modules

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider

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
                // Another app can't be handed a file:// URI, so the folder goes through FileProvider.
                val folderUri = FileProvider.getUriForFile(module.reactApplicationContext, "${module.reactApplicationContext.packageName}.fileprovider", File(destDir))
                setDataAndType(folderUri, "resource/folder")
                // Needed, on the chooser too, because the activity is started from the application
                // context, not from an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            module.reactApplicationContext.startActivity(Intent.createChooser(intent, "打开文件夹").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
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
