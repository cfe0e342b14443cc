/*
 * Exposes file-system actions to JavaScript as a React Native native module: storage totals,
 * opening and sharing files through FileProvider content URIs, app icons as data URIs, grouping of
 * downloaded files by source app, category listing and search from a database DAO, deletes,
 * ZIP-to-APK install, thumbnails and renames. Short calls run on the bridge thread and settle
 * their Promise directly, while heavier ones launch on scanScope and mostly switch to the main
 * dispatcher before settling. The app-grouping path gathers rows from three content providers and
 * a directory walk, deduplicates them by absolute path, and labels each through resolveAppName,
 * which tries a relative path, then a package name, then the full path. Every file handed to
 * another app goes through one provider authority, the package name plus .fileprovider.
 */
package com.pelnemex.modules

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The DAO is created once with the module and shared by all methods; category listing, search and
 * all three delete methods read from or update it.
 */
class FileManagerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val database = AppDatabase.getInstance(reactContext)
    /**
     * Internal visibility lets other code in the same Kotlin module read it, not just this class.
     */
    internal val fileDao = database.fileDao()
    internal val fileScanner = FileScannerManager(reactContext)
    /**
     * Every coroutine-based method launches on this scope, so blocking file and database work runs
     * on the IO thread pool rather than the bridge thread.
     */
    private val scanScope = CoroutineScope(Dispatchers.IO)

    /**
     * Maps exact package names to the display labels used as group names by getDownloadsByApp and
     * resolveAppName.
     */
    private val PACKAGE_NAME_MAP = mapOf(
        "com.android.chrome" to "Chrome",
        "com.chrome.beta" to "Chrome Beta",
        "com.chrome.dev" to "Chrome Dev",
        "com.sec.android.app.sbrowser" to "",
        "com.sec.android.app.sbrowser.beta" to "",
        "com.opera.browser" to "Opera",
        "com.opera.mini.native" to "Opera Mini",
        "" to "",
        "com.ume.browser.northamerica" to "",
        "" to "",
        "" to "",
        "com.baidu.browser.apps" to "",
        "com.hicloud.browser" to "",
        "com.mi.globalbrowser" to "",
        "org.mozilla.firefox" to "Firefox",
        "" to "Edge",
        "com.tencent.mm" to "",
        "com.tencent.mobileqq" to "QQ",
        "com.sina.weibo" to "",
        "com.ss.android.ugc.aweme" to "",
        "com.ss.android.article.news" to "",
        "" to "",
        "com.chinamobile.mcloud" to "中国移动云盘",
        "com.baidu.netdisk" to "",
        "com.alibaba.android.rimet" to "钉钉",
        "com.tencent.wework" to "",
        "" to "",
        "com.microsoft.office.word" to "Microsoft Word",
        "com.microsoft.office.excel" to "Microsoft Excel",
        "com.microsoft.office.powerpoint" to "Microsoft PowerPoint",
        "com.android.email" to "",
        "com.google.android.gm" to "Gmail",
        "com.android.providers.downloads" to "",
        "" to "",
        "com.jingdong.app.mall" to "",
        "com.suning.mobile.ebuy" to "",
        "com.eg.android.AlipayGphone" to "",
        "" to "",
        "com.unionpay" to "",
        "" to "",
        "" to "华为应用市场",
        "com.android.vending" to "Google Play",
        "com.xiaopeng.a102" to "",
        "com.ss.android.lark" to ""
    )

    /**
     * Reverse index from label to package, built on first use; associate keeps the last pair for
     * any repeated label, so a label shared by several packages resolves to the one listed last.
     * getDownloadsByApp uses it to fill each group's pkg field.
     */
    private val APP_NAME_TO_PKG by lazy {
        PACKAGE_NAME_MAP.entries.associate { (k, v) -> v to k }
    }

    /**
     * JavaScript reaches this module as NativeModules.FileManager.
     */
    override fun getName(): String = "FileManager"

    @ReactMethod
    fun getStorageInfo(promise: Promise) {
        try {
            // Measures the file system that holds the data directory, not shared external storage.
            val stat = StatFs(Environment.getDataDirectory().path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            // availableBlocksLong counts only blocks usable by ordinary apps, so free space can
            // read lower than the raw free block count.
            val availableBlocks = stat.availableBlocksLong
            // Bytes are block count times block size; for example 1,000,000 blocks of 4096 bytes
            // gives 4,096,000,000.
            val total = totalBlocks * blockSize
            val free = availableBlocks * blockSize
            // Sizes are sent as doubles because bridge maps hold no 64-bit integers; doubles are
            // exact up to 2^53, far above any real disk size.
            val map = Arguments.createMap().apply {
                putDouble("totalSpace", total.toDouble())
                putDouble("freeSpace", free.toDouble())
                putDouble("usedSpace", (total - free).toDouble())
            }
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("STORAGE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun openFile(filePath: String, promise: Promise) {
        try {
            val file = File(filePath)
            // Checking existence first gives JavaScript a distinct FILE_NOT_FOUND code instead of
            // a generic OPEN_ERROR.
            if (!file.exists()) {
                promise.reject("FILE_NOT_FOUND", "File does not exist: $filePath")
                return
            }
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; that ends up in the catch as OPEN_ERROR.
            val uri = FileProvider.getUriForFile(
                reactApplicationContext,
                "${reactApplicationContext.packageName}.fileprovider",
                file
            )
            // Lowercasing makes REPORT.PDF and report.pdf pick the same type.
            val ext = file.extension.lowercase()
            // The fixed table is checked first, then MimeTypeMap, then the wildcard so the chooser
            // can still list generic viewers; the document, spreadsheet and slide cases map both
            // old and new extensions to the older MIME types.
            val mimeType = when (ext) {
                "pdf" -> "application/pdf"
                "doc", "docx" -> "application/msword"
                "xls", "xlsx" -> "application/vnd.ms-excel"
                "ppt", "pptx" -> "application/vnd.ms-powerpoint"
                "txt" -> "text/plain"
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "gif" -> "image/gif"
                "webp" -> ""
                "bmp" -> "image/bmp"
                "mp3" -> "audio/mpeg"
                "wav" -> "audio/wav"
                "flac" -> "audio/flac"
                "aac" -> "audio/aac"
                "ogg" -> "audio/ogg"
                "mp4" -> "video/mp4"
                "avi" -> "video/x-msvideo"
                "mkv" -> "video/x-matroska"
                "mov" -> "video/quicktime"
                "apk" -> "application/vnd.android.package-archive"
                "zip" -> "application/zip"
                "rar" -> "application/x-rar-compressed"
                "7z" -> "application/x-7z-compressed"
                else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
            }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // Grants the receiving app temporary read access to the content URI; without it
                // the viewer could not open the stream.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Activities here are started from the application context, which has no task of
                // its own, so NEW_TASK is required on the started intent.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The chooser is the intent actually launched, so it needs NEW_TASK too; the flag on
            // the inner intent alone is not enough.
            val chooser = Intent.createChooser(intent, "Open with").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(chooser)
            // Resolves as soon as the chooser is launched; it does not report whether the user
            // picked an app.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("OPEN_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun shareFile(filePath: String, promise: Promise) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                promise.reject("FILE_NOT_FOUND", "File does not exist: $filePath")
                return
            }
            val uri = FileProvider.getUriForFile(
                reactApplicationContext,
                "${reactApplicationContext.packageName}.fileprovider",
                file
            )
            // The wildcard type lets any receiver that accepts streams appear; the file travels in
            // EXTRA_STREAM as the content URI.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val chooser = Intent.createChooser(intent, "Share").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(chooser)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }


    // ============ App Icon ============
    @ReactMethod
    fun getAppIcon(appName: String, promise: Promise) {
        try {
            // An unknown label resolves to null rather than rejecting, so the caller can show a
            // placeholder.
            val pkg = resolveAppPackage(appName) ?: run { promise.resolve(null); return }
            val pm = reactApplicationContext.packageManager
            // NameNotFoundException means the package is not installed or not visible to this app;
            // that also gives a null result.
            val drawable = try { pm.getApplicationIcon(pkg) } catch (e: PackageManager.NameNotFoundException) { null }
                ?: run { promise.resolve(null); return }
            // Some drawables, such as plain colors, report -1 as intrinsic size and createBitmap
            // rejects non-positive sizes, hence the floor of one pixel.
            val bitmap = android.graphics.Bitmap.createBitmap(
                drawable.intrinsicWidth.coerceAtLeast(1),
                drawable.intrinsicHeight.coerceAtLeast(1),
                android.graphics.Bitmap.Config.ARGB_8888
            )
            val canvas = android.graphics.Canvas(bitmap)
            // Bounds must cover the canvas, because a drawable's default bounds are empty and it
            // would draw nothing.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            val stream = java.io.ByteArrayOutputStream()
            // PNG is lossless, so compress ignores the quality value 80.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 80, stream)
            // Only the encoded bytes are needed from here on, so the bitmap's memory is released
            // at once.
            bitmap.recycle()
            // NO_WRAP keeps the Base64 on one line so it forms a valid data URI.
            val base64 = android.util.Base64.encodeToString(stream.toByteArray(), android.util.Base64.NO_WRAP)
            promise.resolve("data:image/png;base64,$base64")
        } catch (e: Exception) {
            // Any failure yields null, so JavaScript never sees a rejection from this method.
            promise.resolve(null)
        }
    }

    /**
     * Turns a display label back into a package: first the fixed map scanned in declaration order,
     * which returns the first package with that label (the opposite of APP_NAME_TO_PKG's last-wins
     * rule), then a label search of installed apps.
     */
    private fun resolveAppPackage(appName: String): String? {
        // Try exact reverse match from PACKAGE_NAME_MAP
        for ((pkg, name) in PACKAGE_NAME_MAP) {
            if (name == appName) return pkg
        }
        // Try PackageManager search
        return try {
            val pm = reactApplicationContext.packageManager
            // On newer Android versions this list is limited by package visibility, so an
            // installed app can be missing and the lookup then returns null; labels are loaded one
            // by one, which can be slow with many apps.
            val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            // Returns the first app whose label equals the name exactly; case and spacing must
            // match.
            apps.firstOrNull { pm.getApplicationLabel(it)?.toString() == appName }?.packageName
        } catch (e: Exception) { null }
    }

    // ============ App-grouped file scanning ============
    @ReactMethod
    fun getDownloadsByApp(promise: Promise) {
        // Groups files by source-app label from four sources taken in order; a path kept by an
        // earlier source is never re-added later, so earlier sources win when two would label the
        // same file differently.
        try {
            val context = reactApplicationContext
            // LinkedHashMap keeps groups in first-seen order, which the final stable sort
            // preserves among groups the comparator ranks equal.
            val appToFiles = LinkedHashMap<String, MutableList<ReadableMap>>()
            val seenPaths = mutableSetOf<String>()
            // Local helper shared by all four sources: seenPaths.add returns false for a repeat,
            // so each absolute path lands in at most one group.
            fun add(appName: String, fm: ReadableMap) {
                // Entries without a path string are dropped.
                val p = fm.getString("path") ?: return
                if (seenPaths.add(p)) {
                    appToFiles.getOrPut(appName) { mutableListOf() }.add(fm)
                }
            }

            // ─── Source 1: MediaStore.Files ───
            try {
                // Each source sits in its own try, so a provider that fails or refuses the query
                // is skipped silently and the other sources still contribute.
                context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    arrayOf(
                        "",
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_MODIFIED,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.RELATIVE_PATH
                    ), null, null,
                    "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
                )?.use { c ->
                    val ownerCol = c.getColumnIndex(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME)
                    // Column indexes are looked up once; getColumnIndex returns -1 for a column
                    // the cursor lacks, and each read below checks for that and uses null or 0.
                    val nameCol = c.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    val dataCol = c.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                    val relPathCol = c.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH)
                    val sizeCol = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
                    val mtimeCol = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                    while (c.moveToNext()) {
                        val owner = if (ownerCol >= 0) c.getString(ownerCol) else null
                        val name = if (nameCol >= 0) c.getString(nameCol) else null
                        val path = if (dataCol >= 0) c.getString(dataCol) else null
                        val relPath = if (relPathCol >= 0) c.getString(relPathCol) else null
                        // This seenPaths check only avoids the app-name work for repeats; add
                        // still enforces uniqueness on its own.
                        if (name != null && path != null && !seenPaths.contains(path)) {
                            val size = if (sizeCol >= 0) c.getLong(sizeCol) else 0L
                            // DATE_MODIFIED is in seconds, so it is scaled to milliseconds to
                            // match File.lastModified; 1,700,000,000 becomes 1,700,000,000,000.
                            val mtime = if (mtimeCol >= 0) c.getLong(mtimeCol) * 1000 else 0L
                            // This is the only source that passes RELATIVE_PATH from the provider,
                            // so its rows can be labelled by folder before package.
                            val appName = resolveAppName(owner, path, relPath)
                            add(appName, makeFileMap(name, path, size, mtime))
                        }
                    }
                }
            } catch (e: Exception) {}

            // ─── Source 2: MediaStore.Downloads ───
            try {
                val downloadsUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                context.contentResolver.query(
                    downloadsUri,
                    arrayOf(
                        "",
                        MediaStore.Downloads.DISPLAY_NAME,
                        MediaStore.Downloads.OWNER_PACKAGE_NAME,
                        MediaStore.Downloads.SIZE,
                        MediaStore.Downloads.DATE_MODIFIED,
                        MediaStore.Downloads.DATA
                    ), null, null,
                    "${MediaStore.Downloads.DATE_MODIFIED} DESC"
                )?.use { c ->
                    while (c.moveToNext()) {
                        // Indexes are looked up on every row here; a missing column again reads as
                        // null or 0.
                        val owner = if (c.getColumnIndex(MediaStore.Downloads.OWNER_PACKAGE_NAME) >= 0) c.getString(c.getColumnIndex(MediaStore.Downloads.OWNER_PACKAGE_NAME)) else null
                        val name = if (c.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME) >= 0) c.getString(c.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME)) else null
                        val path = if (c.getColumnIndex(MediaStore.Downloads.DATA) >= 0) c.getString(c.getColumnIndex(MediaStore.Downloads.DATA)) else null
                        if (name != null && path != null && !seenPaths.contains(path)) {
                            val size = if (c.getColumnIndex(MediaStore.Downloads.SIZE) >= 0) c.getLong(c.getColumnIndex(MediaStore.Downloads.SIZE)) else 0L
                            val mtime = if (c.getColumnIndex(MediaStore.Downloads.DATE_MODIFIED) >= 0) c.getLong(c.getColumnIndex(MediaStore.Downloads.DATE_MODIFIED)) * 1000 else 0L
                            // No relative path is passed, so labelling starts from the owner
                            // package.
                            add(resolveAppName(owner, path), makeFileMap(name, path, size, mtime))
                        }
                    }
                }
            } catch (e: Exception) {}

            // ─── Source 3: Downloads provider ───
            try {
                // Queries the platform download manager's full table by URI string; if access is
                // refused, the catch skips this source.
                val downloadsUri = Uri.parse("content://downloads/all_downloads")
                context.contentResolver.query(
                    downloadsUri,
                    arrayOf("title", "local_uri", "notification_package", "total_bytes", "last_modified_timestamp"),
                    null, null, "last_modified_timestamp DESC"
                )?.use { c ->
                    while (c.moveToNext()) {
                        val localUri = if (c.getColumnIndex("local_uri") >= 0) c.getString(c.getColumnIndex("local_uri")) else null
                        val pkg = if (c.getColumnIndex("notification_package") >= 0) c.getString(c.getColumnIndex("notification_package")) else null
                        val title = if (c.getColumnIndex("title") >= 0) c.getString(c.getColumnIndex("title")) else null
                        if (localUri != null && title != null) {
                            // Rows whose local URI cannot be turned into a file path are skipped
                            // via continue.
                            val path = resolveUriToPath(localUri) ?: continue
                            // Unlike the MediaStore sources, existence is checked here, since a
                            // download record can outlive its file.
                            if (File(path).exists() && !seenPaths.contains(path)) {
                                val size = if (c.getColumnIndex("total_bytes") >= 0) c.getLong(c.getColumnIndex("total_bytes")) else 0L
                                // The timestamp is used without scaling, unlike the second-based
                                // MediaStore columns above.
                                val mtime = if (c.getColumnIndex("last_modified_timestamp") >= 0) c.getLong(c.getColumnIndex("last_modified_timestamp")) else 0L
                                val appName = resolveAppName(pkg, path)
                                add(appName, makeFileMap(title, path, size, mtime))
                            }
                        }
                    }
                }
            } catch (e: Exception) {}

            // ─── Source 4: Direct directory scan ───
            val storageRoot = Environment.getExternalStorageDirectory()?.absolutePath ?: "/storage/emulated/0"
            // Each listed folder and one level of its subfolders are read directly, catching files
            // the providers did not report; the folder name is passed to resolveAppName as the
            // relative path.
            val downloadDirs = listOf(
                "Pictures", "Documents", "Download", "Movies", "Music", "DCIM", "",
                "Download/QQ", "Download/WeChat", "",
                "Pictures/QQ", "Pictures/feishu", "Documents/WeiXin", "Documents/feishu", "Documents/WPS"
            )
            for (dirName in downloadDirs) {
                val dir = File("$storageRoot/$dirName")
                // Missing folders are skipped here, and unreadable ones make listFiles return
                // null, which the safe calls below skip.
                if (dir.exists() && dir.isDirectory) {
                    // First pass: plain files directly inside the folder.
                    dir.listFiles()?.forEach { f ->
                        if (!f.isHidden && !f.isDirectory && !seenPaths.contains(f.absolutePath))
                            add(resolveAppName(null, f.absolutePath, dirName), makeFileMap(f.name, f.absolutePath, f.length(), f.lastModified()))
                    }
                    // Second pass: files one level down; deeper levels are not visited.
                    dir.listFiles()?.filter { it.isDirectory && !it.isHidden }?.forEach { sub ->
                        sub.listFiles()?.forEach { f ->
                            if (f.isHidden || f.isDirectory || seenPaths.contains(f.absolutePath)) return@forEach
                            // The subfolder name is appended so the relative path carries a second
                            // segment for inferAppFromRelativePath.
                            val appName = resolveAppName(null, f.absolutePath, "$dirName/${sub.name}")
                            add(appName, makeFileMap(f.name, f.absolutePath, f.length(), f.lastModified()))
                        }
                    }
                }
            }

            // Ensure all standard apps appear even if empty
            listOf("", "QQ", "", "", "", "", "", "", "", "",
                   "", "", "", "", "", "", "", "钉钉", "", "",
                   "", "", "", "", "", "", "", "", "", "",
                   "", "", "", "").forEach {
                // getOrPut adds a name with an empty list only if missing, so these groups appear
                // with count 0 and existing groups keep their files.
                appToFiles.getOrPut(it) { mutableListOf() }
            }

            // Display order handed to the group comparator below.
            val appOrder = listOf("", "QQ", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "钉钉", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "")

            val resultArray = Arguments.createArray()
            // sortedWith is stable, so groups the comparator treats as equal keep their
            // LinkedHashMap order.
            val sorted = appToFiles.entries.sortedWith(Comparator(DownloadsByAppSortedAppsComparator(appOrder)))
            for ((appName, files) in sorted) {
                resultArray.pushMap(Arguments.createMap().apply {
                    putString("name", appName)
                    // Labels with no entry in the reverse index get an empty pkg string.
                    putString("pkg", APP_NAME_TO_PKG[appName] ?: "")
                    // count is the number of deduplicated files in the group.
                    putInt("count", files.size)
                    putArray("files", Arguments.createArray().apply {
                        // Files inside each group are ordered by DownloadsByAppMtimeComparator;
                        // rows from the four sources are mixed until this point.
                        files.sortedWith(DownloadsByAppMtimeComparator())
                            .forEach { pushMap(it) }
                    })
                })
            }
            promise.resolve(resultArray)
        } catch (e: Exception) {
            // Only failures outside the four guarded sources reach here, such as in the directory
            // scan or while building the result.
            promise.reject("DOWNLOADS_ERROR", e.message, e)
        }
    }

    /**
     * Builds the bridge map for one file; fileType comes from the lowercased text after the last
     * dot, with the image set tested before the video set and anything else labelled other.
     */
    private fun makeFileMap(name: String, path: String, size: Long, mtime: Long): ReadableMap {
        // A name with no dot yields an empty extension.
        val ext = name.substringAfterLast(".", "").lowercase()
        val fileType = when {
            setOf("jpg","jpeg","png","gif","","bmp","heic").contains(ext) -> "image"
            setOf("","","","","","","","","","").contains(ext) -> "video"
            else -> "other"
        }
        return Arguments.createMap().apply {
            putString("name", name)
            putString("path", path)
            // Size and mtime go out as doubles for the same bridge reason as in getStorageInfo.
            putDouble("size", size.toDouble())
            putDouble("mtime", mtime.toDouble())
            putString("fileType", fileType)
        }
    }

    /**
     * Walks dir to a depth limit and calls callback for each visible file not in seenPaths; it
     * never adds to seenPaths, so the callback must record paths if repeats matter.
     */
    private fun scanDirRecursive(dir: File, maxDepth: Int, seenPaths: Set<String>, callback: (File) -> Unit) {
        // maxDepth counts directory levels: with 2, files in dir and in its direct subfolders are
        // reported, and the next level receives 0 and returns at once.
        if (maxDepth <= 0) return
        // listFiles gives null for unreadable or non-directory paths, which ends this branch
        // quietly.
        val children = dir.listFiles() ?: return
        for (child in children) {
            if (child.isHidden) continue
            if (child.isDirectory) {
                val n = child.name.lowercase()
                // Dot-folders and a fixed set of system, cache and trash folder names are not
                // descended into; names are compared in lowercase.
                if (n.startsWith(".") || n in setOf("proc","","dev","lost+found",".thumbnails",".trash",".trashed","cache","tmp")) continue
                scanDirRecursive(child, maxDepth - 1, seenPaths, callback)
            } else if (!seenPaths.contains(child.absolutePath)) {
                callback(child)
            }
        }
    }

    /**
     * Turns a download URI string into a file path: file URIs give their path, content URIs are
     * queried for the _data column, and any other string, including a bare path, comes back
     * unchanged.
     */
    private fun resolveUriToPath(uriString: String): String? {
        return try {
            val parsed = Uri.parse(uriString)
            when {
                parsed.scheme == "file" -> parsed.path
                parsed.scheme == "content" -> {
                    // getColumnIndexOrThrow throws if _data is absent; that and any query failure
                    // end in null through the outer catch.
                    reactApplicationContext.contentResolver.query(parsed, arrayOf("_data"), null, null, null)?.use { c ->
                        if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow("_data")) else null
                    }
                }
                else -> uriString
            }
        } catch (e: Exception) { null }
    }

    /**
     * Labels a file by trying, in order, its relative path, its owner package and finally its full
     * path; the first step that yields a label wins, so a folder match overrides the package that
     * wrote the file.
     */
    private fun resolveAppName(pkg: String?, filePath: String, relativePath: String? = null): String {
        // 1. Try relative path inference first
        if (relativePath != null) {
            val routed = inferAppFromRelativePath(relativePath)
            if (routed != null) return routed
        }

        // 2. Try owner package name
        if (pkg != null) {
            // An exact hit in the fixed map returns without asking PackageManager.
            PACKAGE_NAME_MAP[pkg]?.let { return it }
            // Try real app label via PackageManager
            try {
                val pm = reactApplicationContext.packageManager
                // getApplicationInfo throws NameNotFoundException for packages that are not
                // installed or not visible; the catch then falls through to the fragment checks.
                val appInfo = pm.getApplicationInfo(pkg, 0)
                val label = pm.getApplicationLabel(appInfo)?.toString()
                // A blank label counts as no label.
                if (!label.isNullOrBlank()) return label
            } catch (e: Exception) {}
            // Match known package name fragments
            when {
                // Substring checks run top to bottom and the first match returns; this first
                // branch excludes beta and dev builds, whose exact package names the fixed map
                // already covers.
                pkg.contains("chrome") && !pkg.contains("beta") && !pkg.contains("dev") -> return "Chrome"
                pkg.contains("sbrowser") -> return ""
                pkg.contains("tencent.mm") -> return ""
                pkg.contains("mobileqq") -> return "QQ"
                pkg.contains("") -> return ""
                pkg.contains("bing") -> return "Edge"
                pkg.contains("firefox") -> return "Firefox"
                pkg.contains("opera") -> return "Opera"
                pkg.contains("UCMobile") || pkg.contains("ucbrowser") -> return ""
                pkg.contains("") -> return ""
                pkg.contains("baidu.browser") -> return ""
                pkg.contains("mcloud") -> return "中国移动云盘"
                pkg.contains("") -> return ""
                pkg.contains("netdisk") -> return ""
                pkg.contains("sina.weibo") -> return ""
                pkg.contains("") -> return ""
                pkg.contains("alipay") -> return ""
                pkg.contains("") -> return ""
                pkg.contains("") || pkg.contains("jingdong") -> return ""
                pkg.contains("xiaopeng") -> return ""
                pkg.contains("lark") || pkg.contains("feishu") -> return ""
                pkg.contains("rimet") -> return "钉钉"
                pkg.contains("wework") -> return ""
                pkg.contains("ugc.aweme") -> return ""
                pkg.contains("unionpay") -> return ""
                pkg.contains("") -> return ""
                pkg.contains("article.news") -> return ""
                pkg.contains("vending") -> return "Google Play"
            }
        }

        // 3. Fall back to file path inference
        return inferAppFromPath(filePath)
    }

    /**
     * Maps a relative folder path to a label by inspecting its second segment, lowercased; null
     * means no match, and resolveAppName then moves on to the package.
     */
    private fun inferAppFromRelativePath(relativePath: String): String? {
        val parts = relativePath.trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotEmpty() }
        // Fewer than two segments gives null.
        if (parts.size < 2) return null
        val second = parts[1].lowercase()
        // Branch order matters where patterns overlap: the generic mail branch excludes paths the
        // more specific mail branch above already claimed.
        return when {
            // Messaging apps and browsers
            second.contains("weixin") || second.contains("wechat") -> ""
            second.contains("qq") && !second.contains("browser") -> "QQ"
            second.contains("chrome") -> "Chrome"
            second.contains("sbrowser") || second.contains("samsung") -> ""
            second.contains("edge") || second.contains("microsoft") -> "Edge"
            second.contains("firefox") || second.contains("mozilla") -> "Firefox"
            second.contains("opera") -> "Opera"
            second.contains("") || second.contains("ucmobile") -> ""
            second.contains("360") || second.contains("") -> ""
            second.contains("baidu") && second.contains("browser") -> ""
            second.contains("") && second.contains("browser") -> ""
            second.contains("") || (second.contains("") && second.contains("browser")) -> ""
            // Cloud drive & productivity
            second.contains("mcloud") || second.contains("chinamobile") -> "中国移动云盘"
            second.contains("baidunetdisk") || (second.contains("baidu") && second.contains("disk")) -> ""
            second.contains("weibo") || second.contains("sina") -> ""
            second.contains("douyin") || second.contains("aweme") || second.contains("tiktok") -> ""
            second.contains("") || second.contains("") -> ""
            second.contains("toutiao") || second.contains("article") -> ""
            second.contains("") || second.contains("kingsoft") -> ""
            second.contains("feishu") || second.contains("lark") -> ""
            second.contains("dingtalk") || second.contains("dingding") || second.contains("rimet") -> "钉钉"
            second.contains("wework") || (second.contains("enterprise") && second.contains("wechat")) -> ""
            // Shopping & payment
            second.contains("") || second.contains("tmall") || (second.contains("alibaba") && second.contains("shop")) -> ""
            second.contains("jingdong") || second.contains("") -> ""
            second.contains("alipay") || second.contains("") -> ""
            second.contains("") || (second.contains("china") && second.contains("merchant")) -> ""
            second.contains("unionpay") || (second.contains("union") && second.contains("pay")) -> ""
            second.contains("xiaopeng") || second.contains("xpeng") -> ""
            // Email
            second.contains("gmail") || (second.contains("google") && second.contains("mail")) -> "Gmail"
            second.contains("email") || (second.contains("mail") && !second.contains("gmail")) -> ""
            // Other apps
            second.contains("word") -> "Microsoft Word"
            second.contains("excel") -> "Microsoft Excel"
            second.contains("vending") || (second.contains("google") && second.contains("play")) -> "Google Play"
            second.contains("camera") || second.contains("dcim") -> ""
            else -> null
        }
    }

    /**
     * Appends one name, path, size and mtime map to result unless path is already in seen; seen is
     * updated here, so callers share one set across calls to keep result free of repeats.
     */
    private fun add(name: String, path: String, size: Long, mtime: Long, result: WritableArray, seen: MutableSet<String>) {
        if (path in seen) return
        seen.add(path)
        result.pushMap(Arguments.createMap().apply {
            putString("name", name)
            putString("path", path)
            putDouble("size", size.toDouble())
            putDouble("mtime", mtime.toDouble())
        })
    }

    /**
     * Tests whether the text after the last dot, lowercased, is in validExts; a.tar.gz checks gz,
     * and a name with no dot is false.
     */
    private fun match(displayName: String, validExts: Set<String>): Boolean {
        val dot = displayName.lastIndexOf('.')
        if (dot < 0) return false
        return validExts.contains(displayName.substring(dot + 1).lowercase())
    }

    /**
     * Last-resort labelling from the whole lowercased path, matching package-name fragments and
     * Download subfolder names in order; the first match wins.
     */
    private fun inferAppFromPath(filePath: String): String {
        // Lowercasing lets folder names match whatever their case on disk.
        val lower = filePath.lowercase()
        // Social apps
        return when {
            lower.contains("micromsg") || lower.contains("/wechat") || lower.contains("/weixin") || lower.contains("tencent/micromsg") -> ""
            lower.contains("mobileqq") || lower.contains("qqfile_recv") || lower.contains("tencent/qq") || lower.contains("/download/qq") -> "QQ"
            // Browsers
            lower.contains("/download/chrome") || lower.contains("com.android.chrome") -> "Chrome"
            lower.contains("sbrowser") -> ""
            lower.contains("microsoft.emmx") || lower.contains("/download/edge") -> "Edge"
            lower.contains("firefox") -> "Firefox"
            lower.contains("opera") -> "Opera"
            lower.contains("tencent/mtt") || lower.contains("/download/qqbrowser") -> ""
            lower.contains("ucmobile") || lower.contains("/download/uc") -> ""
            lower.contains("") || lower.contains("/download/360") -> ""
            lower.contains("baidu.browser") || lower.contains("/download/baidubrowser") -> ""
            lower.contains("") -> ""
            lower.contains("mi.globalbrowser") -> ""
            // Cloud & productivity
            lower.contains("mcloud") || lower.contains("/download/mcloud") -> "中国移动云盘"
            lower.contains("baidunetdisk") || lower.contains("/download/baidunetdisk") -> ""
            lower.contains("sina.weibo") || lower.contains("/download/weibo") -> ""
            lower.contains("ugc.aweme") || lower.contains("/download/douyin") -> ""
            lower.contains("xingin.xhs") || lower.contains("") -> ""
            lower.contains("article.news") || lower.contains("/download/toutiao") -> ""
            lower.contains("") || lower.contains("/download/wps") -> ""
            lower.contains("rimet") || lower.contains("/download/dingtalk") -> "钉钉"
            lower.contains("lark") || lower.contains("/download/feishu") -> ""
            lower.contains("wework") || lower.contains("/download/wework") -> ""
            // Shopping & payment
            lower.contains("") || lower.contains("") -> ""
            lower.contains("jingdong") || lower.contains("/download/jd") -> ""
            lower.contains("alipay") || lower.contains("/download/alipay") -> ""
            lower.contains("") || lower.contains("/download/cmb") -> ""
            lower.contains("unionpay") || lower.contains("/download/unionpay") -> ""
            lower.contains("xiaopeng") || lower.contains("/download/xiaopeng") -> ""
            lower.contains("gmail") || lower.contains("/download/gmail") -> "Gmail"
            lower.contains("/download/email") -> ""
            lower.contains("google.android.gm") -> "Gmail"
            lower.contains("android.vending") -> "Google Play"
            else -> ""
        }
    }

    /**
     * On Android 11 (API 30) and later this checks all-files access with isExternalStorageManager;
     * earlier versions check the READ_EXTERNAL_STORAGE runtime grant.
     */
    private fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                reactApplicationContext,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Opens the settings page where the user can grant this package all-files access; it does
     * nothing below Android 11 and cannot report the outcome, so callers must check
     * hasStoragePermission again afterwards.
     */
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:${reactApplicationContext.packageName}")
                // Assigning flags replaces any others, leaving only NEW_TASK, which a start from
                // the application context needs.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                reactApplicationContext.startActivity(intent)
            } catch (e: Exception) { /* ignore */ }
        }
    }

    @ReactMethod
    fun getCategoryFiles(category: String, promise: Promise) {
        // Runs on the IO scope since it reads the database.
        scanScope.launch {
            try {
                // Without storage access the call still resolves, with an empty page and code
                // NO_STORAGE_PERMISSION, so JavaScript can tell this apart from an error.
                if (!hasStoragePermission()) {
                    withContext(Dispatchers.Main) {
                        promise.resolve(Arguments.createMap().apply {
                            putArray("files", Arguments.createArray())
                            putInt("totalCount", 0)
                            putInt("page", 1)
                            putInt("pageSize", 200)
                            putString("code", "NO_STORAGE_PERMISSION")
                        })
                    }
                    return@launch
                }
                // Starts incrementalCategoryScan as a child coroutine and carries on at once; the
                // page below is read from the database as it stands, so rows that scan adds may
                // only show on a later call.
                launch { incrementalCategoryScan(this@FileManagerModule, category) }
                // Always the first page of up to 200 rows; page in the result is fixed at 1.
                val pageSize = 200
                val fileList = fileDao.getFilesByCategory(category, pageSize, 0)
                // totalCount is the category's full row count, so it can exceed the number of
                // files returned.
                val totalCount = fileDao.getFileCountByCategory(category)
                val filesArray = Arguments.createArray()
                fileList.forEach { file ->
                    val fileMap = Arguments.createMap().apply {
                        putString("name", file.name)
                        putString("path", file.path)
                        putDouble("size", file.size.toDouble())
                        putDouble("mtime", file.lastModified.toDouble())
                        putString("extension", file.extension)
                        putString("thumbPath", file.thumbPath)
                    }
                    filesArray.pushMap(fileMap)
                }
                val result = Arguments.createMap().apply {
                    putArray("files", filesArray)
                    putInt("totalCount", totalCount)
                    putInt("page", 1)
                    putInt("pageSize", pageSize)
                }
                // The result is settled on the main dispatcher, as in the other coroutine methods.
                withContext(Dispatchers.Main) {
                    resolveCategoryResult(promise, result)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // The exception message is not forwarded; JavaScript only gets the fixed text.
                    promise.reject("CATEGORY_FILES_ERROR", "Failed to load category files")
                }
            }
        }
    }

    @ReactMethod
    fun searchFiles(query: String, promise: Promise) {
        scanScope.launch {
            try {
                // The query is wrapped in asterisks before reaching the DAO, so rep becomes *rep*;
                // how the asterisks are read is up to the DAO.
                val fileList = fileDao.searchFiles("*$query*")
                val result = Arguments.createArray()
                fileList.forEach { file ->
                    val fileMap = Arguments.createMap().apply {
                        putString("name", file.name)
                        putString("path", file.path)
                        putDouble("size", file.size.toDouble())
                        putDouble("mtime", file.lastModified.toDouble())
                        // Unlike category listing, each hit carries its category and no extension
                        // or thumbnail path.
                        putString("category", file.category)
                    }
                    result.pushMap(fileMap)
                }
                withContext(Dispatchers.Main) {
                    resolveSearchFiles(promise, result)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    promise.reject("SEARCH_ERROR", "Search failed")
                }
            }
        }
    }

    @ReactMethod
    fun deleteFiles(paths: ReadableArray, promise: Promise) {
        // Deletes each path in order and removes its database row only after the file delete
        // succeeds, so a failed delete leaves the row in place.
        scanScope.launch {
            try {
                var deletedCount = 0
                for (i in 0 until paths.size()) {
                    val path = paths.getString(i)
                    val file = File(path)
                    // Missing files and failed deletes are skipped without error; with three paths
                    // of which one is missing, the result is deletedCount 2 and totalCount 3.
                    if (file.exists() && file.delete()) { deletedCount++; fileDao.deleteByPath(path) }
                }
                withContext(Dispatchers.Main) {
                    promise.resolve(Arguments.createMap().apply {
                        putInt("deletedCount", deletedCount)
                        putInt("totalCount", paths.size())
                    })
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // An exception stops the loop; files already deleted stay deleted and are not
                    // reported in the rejection.
                    promise.reject("DELETE_ERROR", e.message, e)
                }
            }
        }
    }

    @ReactMethod
    fun copyFiles(paths: ReadableArray, targetDir: String, promise: Promise) {
        // copyFilesTask does the work and settles the promise, running on the IO scope.
        scanScope.launch {
            copyFilesTask(paths, targetDir, promise)
        }
    }

    @ReactMethod
    fun moveFiles(paths: ReadableArray, targetDir: String, promise: Promise) {
        // moveFilesTask does the work and settles the promise, running on the IO scope.
        scanScope.launch {
            moveFilesTask(paths, targetDir, promise)
        }
    }

    @ReactMethod
    fun shareFiles(paths: ReadableArray, promise: Promise) {
        try {
            // Paths whose file is missing are dropped silently; the rest become provider URIs.
            val uris = (0 until paths.size()).mapNotNull { i ->
                val file = File(paths.getString(i))
                if (file.exists()) FileProvider.getUriForFile(reactApplicationContext, "${reactApplicationContext.packageName}.fileprovider", file) else null
            }
            // Rejects only when no path survives.
            if (uris.isEmpty()) { promise.reject("ERROR", "No shareable files"); return }
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                // ACTION_SEND_MULTIPLE carries the URIs as a list in EXTRA_STREAM, with the
                // wildcard type so files of mixed kinds can go together.
                type = "*/*"; putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK goes on the chooser because the start is made from the application context.
            reactApplicationContext.startActivity(Intent.createChooser(intent, "").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun unzipAndOpen(zipPath: String, promise: Promise) {
        // Extracts APK entries from a ZIP into the cache directory and opens the installer on the
        // last one written.
        scanScope.launch {
            try {
                val zipFile = File(zipPath)
                if (!zipFile.exists()) { promise.reject("ZIP_NOT_FOUND", "ZIP file not found"); return@launch }
                // The folder name comes from the ZIP's base name, so unzipping the same archive
                // again writes into the same folder and overwrites files of the same name.
                val extractDir = File(reactApplicationContext.cacheDir, "zip_${zipFile.nameWithoutExtension}")
                extractDir.mkdirs()
                // The trailing separator makes the prefix test exact: a sibling folder such as
                // zip_app2 does not pass as inside zip_app.
                val extractRoot = extractDir.canonicalPath + File.separator
                var found: File? = null
                // use closes the archive also when reading or writing throws.
                ZipInputStream(FileInputStream(zipFile)).use { zipIn ->
                    var entry = zipIn.nextEntry
                    while (entry != null) {
                        // Only file entries whose name ends in .apk are written, and the check is
                        // case-sensitive; everything else is skipped.
                        if (!entry.isDirectory && entry.name.endsWith(".apk")) {
                            val outFile = File(extractDir, entry.name)
                            // Canonical paths resolve .. segments, so an entry like ../../x.apk
                            // that would land outside extractDir is skipped rather than written.
                            if (outFile.canonicalPath.startsWith(extractRoot)) {
                                // Entries may sit in subfolders inside the archive, so parent
                                // folders are created first.
                                outFile.parentFile?.mkdirs()
                                FileOutputStream(outFile).use { out ->
                                    val buf = ByteArray(4096)
                                    var len: Int
                                    // read returns -1 at the end of the current entry, which ends
                                    // the copy for this entry only.
                                    while (zipIn.read(buf).also { len = it } > 0) out.write(buf, 0, len)
                                }
                                // Overwritten on each match, so with several APKs the last one in
                                // archive order is installed.
                                found = outFile
                            }
                        }
                        entry = zipIn.nextEntry
                    }
                }
                val apk = found
                // The installer is started on the main dispatcher with a content URI and read
                // grant; the promise resolves once the intent is sent, carrying the APK path.
                if (apk != null && apk.exists()) {
                    withContext(Dispatchers.Main) {
                        val apkUri = FileProvider.getUriForFile(reactApplicationContext, "${reactApplicationContext.packageName}.fileprovider", apk)
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(apkUri, "application/vnd.android.package-archive")
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        reactApplicationContext.startActivity(intent)
                        promise.resolve(Arguments.createMap().apply { putBoolean("success", true); putString("apkPath", apk.absolutePath) })
                    }
                } else {
                    withContext(Dispatchers.Main) { promise.reject("NO_APK", "No APK found in ZIP") }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { promise.reject("ZIP_ERROR", e.message, e) }
            }
        }
    }

    @ReactMethod
    fun getThumbnail(filePath: String, fileType: String, promise: Promise) {
        // resolveThumbnail does the work and settles the promise; fileType is passed through
        // unchanged.
        scanScope.launch {
            resolveThumbnail(reactApplicationContext, fileType, filePath, promise)
        }
    }

    @ReactMethod
    fun getInlineThumb(filePath: String, fileType: String, promise: Promise) {
        scanScope.launch {
            try {
                // Only the path reaches ThumbnailUtil; fileType is not used here.
                val thumbFile = ThumbnailUtil.getOrCreateListThumb(reactApplicationContext, filePath)
                // A null file and any exception both end in resolveNullInlineThumb, so this call
                // has no rejection path.
                withContext(Dispatchers.Main) { thumbFile?.let { resolveInlineThumb(promise, it.absolutePath) } ?: resolveNullInlineThumb(promise) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { resolveNullInlineThumb(promise) }
            }
        }
    }

    @ReactMethod
    fun getPreviewData(filePath: String, fileType: String, promise: Promise) {
        scanScope.launch {
            try {
                // Same shape as getInlineThumb: a null preview file or any exception ends in
                // resolveNullPreviewData rather than a rejection.
                val previewFile = ThumbnailUtil.getOrCreatePreview(reactApplicationContext, filePath)
                withContext(Dispatchers.Main) { previewFile?.let { resolvePreviewData(promise, it.absolutePath) } ?: resolveNullPreviewData(promise) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { resolveNullPreviewData(promise) }
            }
        }
    }

    /**
     * Shares a file straight to WeChat, falling back to the system chooser.
     */
    @ReactMethod
    fun shareToWeChat(filePath: String, promise: Promise) {
        try {
            val file = File(filePath)
            if (!file.exists()) { promise.reject("NOT_FOUND", "File not found: $filePath"); return }
            val uri = FileProvider.getUriForFile(
                reactApplicationContext,
                "${reactApplicationContext.packageName}.fileprovider",
                file
            )
            // MimeTypeMap gives the type from the lowercased extension, falling back to
            // application/octet-stream; the type also decides which target activity is tried
            // first.
            val mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
            val isImage = mimeType.startsWith("image/")

            // Builds the base send intent with the stream and its read grant.
            fun buildBaseIntent(): Intent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // Pins the intent to the target package; this pinned intent is reused as the second
            // attempt below.
            val intent = buildBaseIntent().apply {
                setPackage("com.tencent.mm")
                putExtra("Kdescription", "")
            }

            // Starts use the foreground activity rather than the application context, so no
            // NEW_TASK flag is needed; with no such activity the call rejects with NO_ACTIVITY.
            val activity = currentActivity ?: run {
                promise.reject("NO_ACTIVITY", "No foreground activity")
                return
            }

            // Images and other files go to different activity class names in the target package.
            val directTarget = if (isImage) "com.tencent.mm.ui.tools.ShareImgUI" else "com.tencent.mm.ui.tools.ShareFileUI"

            // Activities are started on the UI queue thread; the outer try only covers the setup
            // above, so failures in this block are handled inside it.
            reactApplicationContext.runOnUiQueueThread {
                var started = false

                // Try WeChat using component name
                try {
                    // Intent(intent) copies the pinned intent, so setting the class name here
                    // leaves the original untouched for the package-only fallback.
                    val i = Intent(intent).apply { setClassName("com.tencent.mm", directTarget) }
                    // If the named activity cannot be started, the exception falls into the empty
                    // catch and started stays false.
                    activity.startActivity(i)
                    promise.resolve("wechat")
                    started = true
                } catch (e: Exception) {}

                // Fallback to package-only
                if (!started) {
                    try {
                        // The package-only intent lets the target package pick its own matching
                        // activity.
                        activity.startActivity(intent)
                        promise.resolve("wechat")
                        started = true
                    } catch (e: Exception) {}
                }

                // Fallback to system chooser
                if (!started) {
                    try {
                        // The last attempt uses a fresh intent without the package pin, so any app
                        // that takes the stream can be chosen; the promise then resolves with
                        // "fallback".
                        val chooser = Intent(Intent.ACTION_SEND).apply {
                            type = mimeType
                            putExtra(Intent.EXTRA_STREAM, uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        activity.startActivity(Intent.createChooser(chooser, ""))
                        promise.resolve("fallback")
                    } catch (e: Exception) {
                        promise.reject("SHARE_FAILED", e.message)
                    }
                }
            }
        } catch (e: Exception) {
            promise.reject("SHARE_FAILED", e.message)
        }
    }

    @ReactMethod
    fun renameFile(oldPath: String, newName: String, promise: Promise) {
        scanScope.launch {
            // renameFileTask does the rename and settles the promise, running on the IO scope.
            renameFileTask(oldPath, newName, promise)
        }
    }

    @ReactMethod
    fun deleteSingleFile(path: String, promise: Promise) {
        scanScope.launch {
            try {
                val file = File(path)
                // Unlike the batch methods, a missing file rejects, and this rejection is sent
                // straight from the IO thread.
                if (!file.exists()) { promise.reject("FILE_NOT_FOUND", "File not found"); return@launch }
                if (file.delete()) {
                    // The database row is removed only after the file is gone.
                    fileDao.deleteByPath(path)
                    withContext(Dispatchers.Main) { promise.resolve(true) }
                } else {
                    withContext(Dispatchers.Main) { promise.reject("DELETE_FAILED", "Delete failed") }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { promise.reject("DELETE_ERROR", e.message, e) }
            }
        }
    }

    @ReactMethod
    fun batchDelete(pathArr: ReadableArray, promise: Promise) {
        // Like deleteFiles, but reports which paths failed: a missing file and a failed delete
        // both count as failures, so with paths a (deleted), b (missing) and c (delete refused)
        // the result is successCount 1 and failPaths [b, c].
        scanScope.launch {
            try {
                var successCount = 0
                val failPaths = Arguments.createArray()
                for (i in 0 until pathArr.size()) {
                    val path = pathArr.getString(i)
                    val file = File(path)
                    if (file.exists() && file.delete()) {
                        fileDao.deleteByPath(path)
                        successCount++
                    } else {
                        failPaths.pushString(path)
                    }
                }
                withContext(Dispatchers.Main) {
                    promise.resolve(Arguments.createMap().apply {
                        putInt("successCount", successCount)
                        putArray("failPaths", failPaths)
                    })
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { promise.reject("BATCH_DELETE_ERROR", e.message, e) }
            }
        }
    }
}
