/*
 * Drives each module job by method name with plain arguments. It checks what the job resolves or
 * rejects with, which activities it starts, and what lands on disk and in the index. Files are
 * written to test folders first. Jobs that read the index run getCategoryFiles beforehand so that
 * a scan has filled it.
 */
package com.pelnemex.modules

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Base64
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.pelnemex.host.FileManagerHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs

/** One test a job, each called as JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileManagerJobsTest {
    private val module = TestDevice.module()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each answer exposes value for a resolve, code for a rejection and started for the intents
     * launched, as the tests below read them.
     */
    private fun call(method: String, vararg args: Any?) = TestDevice.call(module, method, *args)

    /** getCategoryFiles answers, then scans in the background: what it indexed is there afterwards. */
    private fun index(category: String) = FileManagerHost.call(module, "getCategoryFiles", listOf(category), 1500)

    /**
     * Accepts either a map holding an array under key or a bare array, and returns each entry's
     * path in order.
     */
    private fun paths(value: Any?, key: String = "files"): List<String?> {
        val array = if (value is ReadableMap) value.toHashMap()[key] as ReadableArray else value as ReadableArray
        return array.toArrayList().map { (it as ReadableMap).getString("path") }
    }

    /**
     * Every launching job is expected to wrap its real intent in a system chooser. This unwraps it
     * and fails the test otherwise.
     */
    private fun wrapped(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Suppress("DEPRECATION")
    private fun stream(intent: Intent) = intent.extras!!.get(Intent.EXTRA_STREAM)

    @Test
    fun openFileStartsAChooserOverTheContentUri() {
        val file = File(TestDevice.folder("jobs-open"), "manual.pdf").apply { writeText("%PDF") }
        val answer = call("openFile", file.path)
        assertEquals(true, answer.value)
        val view = wrapped(answer.started.single())
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file is exposed as a content URI under the provider's external root, keeping its
        // folder path. The type is derived from the .pdf extension.
        assertEquals("content://com.pelnemex.fileprovider/external/jobs-open/manual.pdf", view.data.toString())
        assertEquals("application/pdf", view.type)
        // A path that does not exist rejects rather than resolving false.
        assertEquals("FILE_NOT_FOUND", call("openFile", "${file.path}.gone").code)
    }

    @Test
    fun shareFileSendsTheStream() {
        val file = File(TestDevice.folder("jobs-share"), "photo.jpg").apply { writeText("jpg") }
        val answer = call("shareFile", file.path)
        assertEquals(true, answer.value)
        val send = wrapped(answer.started.single())
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.parse("content://com.pelnemex.fileprovider/external/jobs-share/photo.jpg"), stream(send))
        assertEquals("FILE_NOT_FOUND", call("shareFile", "${file.path}.gone").code)
    }

    @Test
    fun shareFilesSendsTheFilesThatExist() {
        val dir = TestDevice.folder("jobs-share-many")
        val a = File(dir, "a.txt").apply { writeText("a") }
        // Missing paths are dropped rather than failing the call. Only when none exist does the
        // call reject, with code ERROR.
        val answer = call("shareFiles", listOf(a.path, "${dir.path}/missing.txt"))
        assertEquals(true, answer.value)
        val send = wrapped(answer.started.single())
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(listOf(Uri.parse("content://com.pelnemex.fileprovider/external/jobs-share-many/a.txt")), stream(send))
        assertEquals("ERROR", call("shareFiles", listOf("${dir.path}/missing.txt")).code)
    }

    @Test
    fun shareToWeChatGoesToWeChatOrFallsBackToTheChooser() {
        val file = File(TestDevice.folder("jobs-wechat"), "pic.png").apply { writeText("png") }
        val direct = call("shareToWeChat", file.path)
        // When the fixed share component resolves, the job starts it directly, with no chooser,
        // and resolves its direct marker. The intent carries the image type taken from the
        // extension.
        assertEquals("wechat", direct.value)
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), direct.started.single().component)
        assertEquals("image/png", direct.started.single().type)

        // A device without WeChat: only the system chooser resolves.
        shadowOf(app).checkActivities(true)
        val chooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(app.packageManager).addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // Activity checks are now on, so an intent that nothing resolves cannot start. The chooser
        // registered above is the only activity that resolves, so the job takes its fallback path.
        val fallback = call("shareToWeChat", file.path)
        assertEquals("fallback", fallback.value)
        // The fallback chooser wraps an intent bound to no package.
        assertNull(wrapped(fallback.started.single()).`package`)

        assertEquals("NOT_FOUND", call("shareToWeChat", "${file.path}.gone").code)
        // Cleared last so the earlier calls still had an activity; with none, the job rejects
        // NO_ACTIVITY even for an existing file.
        module.reactApplicationContext.currentActivity = null
        assertEquals("NO_ACTIVITY", call("shareToWeChat", file.path).code)
    }

    @Test
    fun getAppIconGivesThePngOfTheNamedApp() {
        val pkg = "com.example.jobs.notes"
        // Installs a package whose label is the only thing the job is given, so the icon must be
        // found by that label, not by package name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Jobs Notes" }
        })
        shadowOf(app.packageManager).setApplicationIcon(pkg, ColorDrawable(Color.RED))
        val icon = call("getAppIcon", "Jobs Notes").value as String
        assertTrue(icon.startsWith("data:image/png;base64,"))
        val png = Base64.decode(icon.removePrefix("data:image/png;base64,"), Base64.DEFAULT)
        // Bytes 1 to 3 of any PNG file spell PNG, so this checks that the data URI carries a real
        // encoded PNG. An unknown label resolves null.
        assertEquals("PNG", String(png, 1, 3))
        assertNull(call("getAppIcon", "No Such App").value)
    }

    @Test
    fun getDownloadsByAppGroupsBySourceAppNewestFirst() {
        val dir = TestDevice.folder("Download/QQ")
        // Backdating one file by 100 seconds makes the newest-first order certain.
        val old = File(dir, "jobs-old.txt").apply { writeText("o"); setLastModified(System.currentTimeMillis() - 100_000) }
        val new = File(dir, "jobs-new.txt").apply { writeText("n") }
        // The files sit in a Download subfolder whose name matches the group's name. The answer is
        // an array of group maps, each with name, pkg, count and files.
        val groups = (call("getDownloadsByApp").value as ReadableArray).toArrayList().map { it as ReadableMap }
        val qq = groups.single { it.getString("name") == "QQ" }.toHashMap()
        assertEquals("com.tencent.mobileqq", qq["pkg"])
        assertEquals(2, qq["count"])
        assertEquals(listOf(new.path, old.path), paths(qq["files"]))
    }

    @Test
    fun getCategoryFilesListsWhatTheScanIndexed() {
        val file = File(TestDevice.folder("jobs-category"), "jobs-category.png").apply { writeText("png") }
        // The first call answers and starts the background scan; the second reads the index that
        // scan filled.
        index("images")
        val answer = index("images").value as ReadableMap
        assertTrue(file.path in paths(answer))
        // The count is at least one, since other image files may also be indexed; the page size
        // comes back as 200.
        assertTrue(answer.toHashMap()["totalCount"] as Int >= 1)
        assertEquals(200, answer.toHashMap()["pageSize"])
    }

    @Test
    fun searchFilesFindsIndexedNames() {
        val file = File(TestDevice.folder("jobs-search"), "jobs-searchable.txt").apply { writeText("s") }
        index("documents")
        assertEquals(listOf(file.path), paths(call("searchFiles", "searchable").value))
        // The query is matched case-sensitively against indexed names, so the upper-case form
        // finds nothing.
        assertEquals(emptyList<String>(), paths(call("searchFiles", "SEARCHABLE").value))
    }

    @Test
    fun deleteFilesCountsAndDropsRows() {
        val file = File(TestDevice.folder("jobs-delete"), "jobs-deleted.txt").apply { writeText("d") }
        index("documents")
        val answer = call("deleteFiles", listOf(file.path, "${file.path}.gone")).value as ReadableMap
        // Only the existing file counts as deleted out of the two requested. Its index row goes
        // too, so search no longer finds it.
        assertEquals(mapOf("deletedCount" to 1, "totalCount" to 2), answer.toHashMap())
        assertFalse(file.exists())
        assertEquals(emptyList<String>(), paths(call("searchFiles", "jobs-deleted").value))
    }

    @Test
    fun batchDeleteReportsFailedPaths() {
        val file = File(TestDevice.folder("jobs-batch"), "b.txt").apply { writeText("b") }
        val answer = (call("batchDelete", listOf(file.path, "${file.path}.gone")).value as ReadableMap).toHashMap()
        assertEquals(1, answer["successCount"])
        // batchDelete reports failures under failPaths, while copyFiles and moveFiles use
        // failedPaths.
        assertEquals(listOf("${file.path}.gone"), (answer["failPaths"] as ReadableArray).toArrayList())
        assertFalse(file.exists())
    }

    @Test
    fun deleteSingleFileDeletesOrRejects() {
        val file = File(TestDevice.folder("jobs-single"), "s.txt").apply { writeText("s") }
        assertEquals(true, call("deleteSingleFile", file.path).value)
        assertFalse(file.exists())
        assertEquals("FILE_NOT_FOUND", call("deleteSingleFile", file.path).code)
    }

    @Test
    fun copyFilesCopiesAndIndexesTheCopy() {
        val dir = TestDevice.folder("jobs-copy")
        val source = File(dir, "jobs-copied.txt").apply { writeText("c") }
        val answer = (call("copyFiles", listOf(source.path, "${dir.path}/missing.txt"), "${dir.path}/to").value as ReadableMap).toHashMap()
        assertEquals(1, answer["successCount"])
        assertEquals(listOf("${dir.path}/missing.txt"), (answer["failedPaths"] as ReadableArray).toArrayList())
        assertEquals("c", File(dir, "to/jobs-copied.txt").readText())
        assertTrue("${dir.path}/to/jobs-copied.txt" in paths(call("searchFiles", "jobs-copied").value))
        // Copying into the folder the source already sits in fails for that path and leaves its
        // content as it was.
        val ontoItself = (call("copyFiles", listOf(source.path), dir.path).value as ReadableMap).toHashMap()
        assertEquals(listOf(source.path), (ontoItself["failedPaths"] as ReadableArray).toArrayList())
        assertEquals("c", source.readText())
    }

    @Test
    fun moveFilesMovesAndTheIndexFollows() {
        val dir = TestDevice.folder("jobs-move")
        val source = File(dir, "jobs-moved.txt").apply { writeText("m") }
        index("documents")
        val answer = (call("moveFiles", listOf(source.path), "${dir.path}/to").value as ReadableMap).toHashMap()
        assertEquals(1, answer["successCount"])
        assertFalse(source.exists())
        assertEquals(listOf("${dir.path}/to/jobs-moved.txt"), paths(call("searchFiles", "jobs-moved").value))
        val again = File(dir, "jobs-moved.txt").apply { writeText("again") }
        // A second file of the same name cannot be moved onto the one already there. It is
        // reported as failed, and the first move's content stays.
        val taken = (call("moveFiles", listOf(again.path), "${dir.path}/to").value as ReadableMap).toHashMap()
        assertEquals(listOf(again.path), (taken["failedPaths"] as ReadableArray).toArrayList())
        assertEquals("m", File(dir, "to/jobs-moved.txt").readText())
    }

    @Test
    fun renameFileRenamesAndTheIndexFollows() {
        val dir = TestDevice.folder("jobs-rename")
        val source = File(dir, "jobs-before.txt").apply { writeText("r") }
        index("documents")
        val answer = (call("renameFile", source.path, "jobs-after.txt").value as ReadableMap).toHashMap()
        // The new name stays in the source's folder, and newPath is the full path.
        assertEquals(mapOf("success" to true, "newPath" to "${dir.path}/jobs-after.txt"), answer)
        assertEquals(emptyList<String>(), paths(call("searchFiles", "jobs-before").value))
        // Listing the category again shows the renamed path, while the old name is gone from
        // search.
        assertTrue("${dir.path}/jobs-after.txt" in paths(index("documents").value))
    }

    @Test
    fun unzipAndOpenExtractsTheApkAndOpensTheInstaller() {
        val dir = TestDevice.folder("jobs-unzip")
        val zip = File(dir, "bundle.zip")
        // The only entry is an .apk nested in a folder.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("app/base.apk")); it.write("APK".toByteArray()) }
        val answer = (call("unzipAndOpen", zip.path).value as ReadableMap).toHashMap()
        assertEquals(true, answer["success"])
        assertEquals("APK", File(answer["apkPath"] as String).readText())
        // A repeat call on the same zip starts one installer view. The extracted file keeps its
        // in-zip folder path under a cache folder named from the zip's base name.
        val view = call("unzipAndOpen", zip.path).started.single()
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("content://com.pelnemex.fileprovider/cache/zip_bundle/app/base.apk", view.data.toString())

        val noApk = File(dir, "docs.zip")
        ZipOutputStream(noApk.outputStream()).use { it.putNextEntry(ZipEntry("a.txt")); it.write(1) }
        // A zip without any .apk rejects NO_APK; a missing zip rejects ZIP_NOT_FOUND.
        assertEquals("NO_APK", call("unzipAndOpen", noApk.path).code)
        assertEquals("ZIP_NOT_FOUND", call("unzipAndOpen", "${dir.path}/none.zip").code)
    }

    private fun png(dir: File, name: String) = File(dir, name).apply {
        // A solid 40 by 30 PNG, so thumbnails are built from a real image.
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * JPEG files start with bytes FF D8, so this tells a JPEG output apart from a copied PNG.
     */
    private fun isJpeg(path: Any?) = File(path as String).readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte())

    @Test
    fun getThumbnailGivesACachedJpegForImages() {
        val image = png(TestDevice.folder("jobs-thumb"), "t.png")
        assertTrue(isJpeg(call("getThumbnail", image.path, "image").value))
        // The type argument decides: the same image asked for as audio gives null.
        assertNull(call("getThumbnail", image.path, "audio").value)
    }

    @Test
    fun getInlineThumbGivesTheListJpeg() {
        val image = png(TestDevice.folder("jobs-inline"), "i.png")
        assertTrue(isJpeg(call("getInlineThumb", image.path, "image").value))
        // A missing file resolves null instead of rejecting.
        assertNull(call("getInlineThumb", "${image.path}.gone", "image").value)
    }

    @Test
    fun getPreviewDataGivesThePreviewJpeg() {
        val image = png(TestDevice.folder("jobs-preview"), "p.png")
        assertTrue(isJpeg(call("getPreviewData", image.path, "image").value))
        assertNull(call("getPreviewData", "${image.path}.gone", "image").value)

        // A photo's preview keeps the detail of its 2 px stripes: it is not blown up from a small thumbnail.
        val photo = File(image.parentFile, "stripes.png").apply {
            val bmp = Bitmap.createBitmap(1920, 1920, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            val canvas = Canvas(bmp)
            // Each 4 px period is 2 px black, then 2 px white.
            for (x in 0 until 1920 step 4) canvas.drawRect(x.toFloat(), 0f, x + 2f, 1920f, Paint().apply { color = Color.BLACK })
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val preview = BitmapFactory.decodeFile(call("getPreviewData", photo.path, "image").value as String)
        // Pixels 2 apart fall in opposite stripes, so at full detail every pair differs by 255 in
        // red, for example x 400 black against 402 white. More than 30 of the 40 such jumps must
        // survive in the preview.
        val sharp = (400 until 440).count { x -> abs(Color.red(preview.getPixel(x, 900)) - Color.red(preview.getPixel(x + 2, 900))) > 128 }
        assertTrue("$sharp of 40", sharp > 30)
    }
}
